/*
 * Collects one line of text in a dialog fragment and hands a non-blank entry to
 * MagicCallback.onConfirm, or reports onCancel. An optional preset fills the field, either at once
 * when it is set on a dialog that is already showing, or on each resume. An "XX" marker in the
 * preset is removed and the cursor is placed where it stood. The root layout reports keyboard
 * changes. While the keyboard covers the content, the content and the cancel button shift up by
 * half the keyboard height, and they return to bounds recorded after the first layout pass when it
 * closes.
 */
package im.weshine.stickers.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import im.weshine.stickers.R;
import im.weshine.stickers.ui.custom.InputRootRelativeLayout;
import im.weshine.stickers.util.ToastUtils;

public class MagicDialog extends BaseDialogFragment implements View.OnClickListener {
    private ImageView cancelButton;
    private TextView okButton;
    private EditText nameEdit;

    private MagicCallback callback;
    /**
     * Preset text, which may contain an "XX" cursor marker; it is kept so that onResume can apply
     * it again.
     */
    private String presetName;
    private InputRootRelativeLayout rootContainer;
    private View contentContainer;
    private boolean keyboardOpen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.InputTranslucentNoTitleBar);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnim;
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // nameEdit is null before onCreateView, so a preset set earlier waits until here.
        // Reapplying on each resume also replaces whatever was typed.
        if (nameEdit != null) {
            applyPresetName();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_magic, container);
        rootContainer = rootView.findViewById(R.id.dialog_root_container);
        nameEdit = rootView.findViewById(R.id.edit_name);
        okButton = rootView.findViewById(R.id.btn_dialog_ok);
        cancelButton = rootView.findViewById(R.id.btn_dialog_cancel);

        contentContainer = rootView.findViewById(R.id.content_container);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Each four-slot array holds left, top, right and bottom. The arrays are final so the
        // inner classes can write to and read from them.
        final int[] normalContainerPosition = new int[4];
        final int[] normalCancelPosition = new int[4];
        // Posting runs this after the first layout pass, so the recorded bounds are the unshifted
        // positions; until it runs, the arrays hold zeros.
        contentContainer.post(new Runnable() {
            @Override
            public void run() {
                normalContainerPosition[0] = contentContainer.getLeft();
                normalContainerPosition[1] = contentContainer.getTop();
                normalContainerPosition[2] = contentContainer.getRight();
                normalContainerPosition[3] = contentContainer.getBottom();

                normalCancelPosition[0] = cancelButton.getLeft();
                normalCancelPosition[1] = cancelButton.getTop();
                normalCancelPosition[2] = cancelButton.getRight();
                normalCancelPosition[3] = cancelButton.getBottom();
            }
        });

        // Shift the content up by half the keyboard height while it overlaps the keyboard
        rootContainer.setOnKeyBoardChangeListener(new InputRootRelativeLayout.KeyBoardChangeListener() {
            @Override
            public void onKeyBoardChanged(boolean open, int keyBoardTop, int rootBottom) {
                if (open) {
                    // Shifts only when the content's bottom lies below the keyboard's top;
                    // otherwise the layout stays put.
                    int containerBottom = contentContainer.getBottom();
                    if (containerBottom > keyBoardTop) {
                        // Half the keyboard height, in pixels. Example: rootBottom 1920 and
                        // keyBoardTop 1200 give a shift of 360.
                        int shift = (rootBottom - keyBoardTop) / 2;
                        // layout() moves the views directly, without a new layout pass. Each open
                        // event offsets from the recorded bounds, so repeated events do not add
                        // their shifts together.
                        contentContainer.layout(normalContainerPosition[0],
                            normalContainerPosition[1] - shift,
                            normalContainerPosition[2],
                            normalContainerPosition[3] - shift);
                        cancelButton.layout(normalCancelPosition[0],
                            normalCancelPosition[1] - shift,
                            normalCancelPosition[2],
                            normalCancelPosition[3] - shift);
                    }
                } else {
                    // Keyboard closed: the recorded bounds are restored.
                    contentContainer.layout(normalContainerPosition[0],
                        normalContainerPosition[1],
                        normalContainerPosition[2],
                        normalContainerPosition[3]);
                    cancelButton.layout(normalCancelPosition[0],
                        normalCancelPosition[1],
                        normalCancelPosition[2],
                        normalCancelPosition[3]);
                }
            }
        });

        return rootView;
    }

    private void applyPresetName() {
        if (!TextUtils.isEmpty(presetName)) {
            String text;
            int selection = 0;
            // Example: the preset "Hi XX!" gives the text "Hi !" and selection 3, the index where
            // XX began. Every XX is removed, but the cursor goes to the first one.
            if (presetName.contains("XX")) {
                selection = presetName.indexOf("XX");
                text = presetName.replace("XX", "");
            } else {
                text = presetName;
                // Without a marker, the cursor goes to the end of the text.
                selection = presetName.length();
            }
            nameEdit.setText(text);
            // If setSelection fails, the failure is logged and the text stays set.
            try {
                nameEdit.setSelection(selection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dialog_cancel:
                if (callback != null) {
                    callback.onCancel();
                }
                dismiss();
                break;
            case R.id.btn_dialog_ok:
                Editable text = nameEdit.getText();
                // Blank or whitespace-only input gets a toast and the dialog stays open. The check
                // trims the text, but onConfirm receives the untrimmed text.
                if (text != null && !TextUtils.isEmpty(text.toString().trim())) {
                    nameEdit.setText(null);
                    if (callback != null) {
                        callback.onConfirm(text.toString());
                    }
                    dismiss();
                } else {
                    ToastUtils.showLongToast("输入内容不能为空");
                }
                break;
            default:
                break;
        }
    }

    public void setCallback(MagicCallback callback) {
        this.callback = callback;
    }

    /**
     * Receiver on the host side: onConfirm receives the entered text, and onCancel the cancel
     * button.
     */
    public interface MagicCallback {
        void onCancel();

        void onConfirm(String text);
    }

    /**
     * A dialog already showing puts the new preset in its field at once.
     */
    public void setPresetName(String presetName) {
        this.presetName = presetName;
        if (nameEdit != null) {
            applyPresetName();
        }
    }
}
