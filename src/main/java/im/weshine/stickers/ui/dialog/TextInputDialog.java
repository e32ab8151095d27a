/*
 * Text input dialog. OK hands the field's text to TextInputListener.onSubmitted and dismisses; a
 * tap on the root container or the cancel button calls onCancelled and dismisses. savedText
 * carries the text between setInitialText, onPause and onResume, so a value can be given before
 * the view exists, and typed text survives a pause.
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
import android.widget.TextView;

import im.weshine.stickers.R;
import im.weshine.stickers.ui.custom.InputRootRelativeLayout;

public class TextInputDialog extends BaseDialogFragment implements View.OnClickListener {


    private TextInputListener listener;
    private InputRootRelativeLayout rootLayout;
    private EditText inputField;
    private TextView okButton;
    private View animContainer;

    /**
     * Text written into the field by the next showSavedText; null leaves the field empty.
     */
    private String savedText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.InputTranslucentNoTitleBar);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_input, container);

        rootLayout = view.findViewById(R.id.dialog_root_container);
        inputField = view.findViewById(R.id.edit_content);
        okButton = view.findViewById(R.id.btn_dialog_ok);

        animContainer = view.findViewById(R.id.anim_container);

        inputField.requestFocus();
        okButton.setOnClickListener(this);
        // A tap on rootLayout counts as cancel.
        rootLayout.setOnClickListener(this);
        animContainer.setOnClickListener(this);

        rootLayout.setMoveView(animContainer);

        return view;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.dialog_root_container:
            case R.id.btn_dialog_cancel:

                if (listener != null) {
                    listener.onCancelled();
                }
                dismiss();
                break;
            case R.id.btn_dialog_ok: {

                Editable text = inputField.getText();

                // Empty text keeps the dialog open; whitespace alone passes and is submitted as it
                // is.
                if (text == null || TextUtils.isEmpty(text)) {
                    break;
                }

                if (listener != null) {
                    listener.onSubmitted(text.toString());
                }
                // BaseDialogFragment's dismiss() does nothing unless the dialog was shown through
                // its show().
                dismiss();
                break;
            }
        }
    }

    public void setListener(TextInputListener listener) {
        this.listener = listener;
    }

    public void setInitialText(String initialText) {
        // Can be called before the view exists, since onResume() writes savedText into the field;
        // a dialog already showing takes the text at once.
        savedText = initialText;
        showSavedText();
    }


    @Override
    public void onResume() {
        super.onResume();
        showSavedText();
    }

    private void showSavedText() {
        // inputField is null before onCreateView, so the text waits in savedText; the cursor goes
        // to the end of non-empty text.
        if (inputField != null) {
            inputField.setText(savedText);
            if (!TextUtils.isEmpty(savedText)) {
                inputField.setSelection(savedText.length());
            }
        }
    }

    @Override
    public void onPause() {
        // Keeps the typed text, so onResume writes it back instead of an older initial text.
        Editable text = inputField.getText();
        if (text != null) {
            savedText = text.toString();
        }
        super.onPause();

    }

    /**
     * onSubmitted gets the field text, never empty; onCancelled comes before the dismiss.
     */
    public interface TextInputListener {
        void onSubmitted(String text);

        void onCancelled();
    }

}
