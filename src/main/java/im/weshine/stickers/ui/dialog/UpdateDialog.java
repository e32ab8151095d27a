/*
 * A confirm/cancel dialog fragment whose title and body text can be set before or after its view
 * exists. The setters store the text in fields that onCreateView applies when it inflates the
 * view. Once the views exist, the setters also write to them directly, moving to the main thread
 * when called from a worker thread. The OK button calls ConfirmListener.onConfirm, a tap outside
 * the panel or on cancel calls onCancel, and both then dismiss.
 */
package im.weshine.stickers.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.weshine.stickers.R;
import im.weshine.stickers.share.ThrowingRunnable;
import im.weshine.stickers.util.ThreadUtils;

public class UpdateDialog extends BaseDialogFragment implements
        View.OnClickListener {

    /**
     * onConfirm must be implemented; onCancel is optional and empty by default.
     */
    public static abstract class ConfirmListener {

        public abstract void onConfirm();

        public void onCancel() {
        }

    }

    private LinearLayout animContainer;
    private TextView cancelButton;
    private TextView okButton;
    private TextView titleView;
    private TextView contentView;

    /**
     * Kept so that text set before onCreateView still reaches the views when they are inflated.
     */
    private CharSequence title;
    private CharSequence content;

    private ConfirmListener listener;
    private RelativeLayout rootContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style follows whether the host activity's window has FLAG_FULLSCREEN set.
        if ((getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            setStyle(STYLE_NORMAL, R.style.TranslucentNoTitleBarNoAnimFullscreen);
        } else {
            setStyle(STYLE_NORMAL, R.style.InputTranslucentNoTitleBar);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_update, container);

        rootContainer = rootView.findViewById(R.id.root_container);
        animContainer = rootView.findViewById(R.id.anim_container);
        cancelButton = rootView.findViewById(R.id.btn_dialog_cancel);

        titleView = rootView.findViewById(R.id.text_title);
        contentView = rootView.findViewById(R.id.text_content);

        okButton = rootView.findViewById(R.id.btn_dialog_ok);

        // Null or empty text is skipped, so the layout's own text shows unless a non-empty value
        // was set earlier.
        if (!TextUtils.isEmpty(content)) {
            contentView.setText(content);
        }

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        okButton.setOnClickListener(this);
        // The panel is clickable, so taps on it reach the default branch and do not dismiss.
        animContainer.setOnClickListener(this);
        rootContainer.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.root_container:
            case R.id.btn_dialog_cancel:
                // With no listener set, both buttons only dismiss.
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
                break;
            case R.id.btn_dialog_ok:
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    public void setContent(CharSequence content) {
        this.content = content;
        if (contentView != null) {
            // Views may only be changed on the main thread. From a worker thread the update is
            // posted and reads the field when it runs, so the latest value set wins.
            if (!ThreadUtils.isWorkerThread()) {
                contentView.setText(this.content);
            } else {
                ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                    @Override
                    protected void execute() {
                        contentView.setText(UpdateDialog.this.content);
                    }
                });
            }
        }
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        if (titleView != null) {
            // Uses the same thread handling as setContent.
            if (!ThreadUtils.isWorkerThread()) {
                titleView.setText(this.title);
            } else {
                ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                    @Override
                    protected void execute() {
                        titleView.setText(UpdateDialog.this.title);
                    }
                });
            }
        }
    }

    /**
     * May be set at any time, because onClick reads the field when a button is tapped.
     */
    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

}
