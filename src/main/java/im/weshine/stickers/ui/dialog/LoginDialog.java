/*
 * Offers three login routes plus cancel in a dialog fragment and passes the outcome to the
 * LoginCallback the host sets. A LoginManager is built lazily on the first login tap, and only
 * when the hosting activity is a BaseActivity. Its own callback forwards success or failure and
 * clears the stored QQ listener. The phone and WeChat routes dismiss at once. The QQ route keeps
 * the dialog open so that onActivityResult can pass the result to the Tencent SDK through the
 * listener that loginByQq returned, and then dismiss.
 */
package im.weshine.stickers.ui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import im.weshine.stickers.R;
import im.weshine.stickers.login.LoginManager;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.util.ToastUtils;

public class LoginDialog extends BaseDialogFragment implements View.OnClickListener {
    private TextView wechatButton;
    private TextView qqButton;
    private TextView phoneButton;
    private ImageView cancelButton;

    private LoginManager loginManager;
    private Fragment hostFragment;
    private LoginCallback callback;
    /**
     * Listener returned by loginByQq, kept so that onActivityResult can route the QQ result to it;
     * the LoginManager callback resets it to null once login ends.
     */
    private com.tencent.tauth.IUiListener qqListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the host activity's window flags so the dialog matches its fullscreen state.
        // getActivity() is attached by the time onCreate runs.
        int flags = getActivity().getWindow().getAttributes().flags;
        // Masking and then comparing tests only the fullscreen bit, so other flags on the window
        // do not change the chosen style.
        if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            setStyle(STYLE_NORMAL, R.style.TranslucentNoTitleBarNoAnimFullscreen);
        } else {
            setStyle(STYLE_NORMAL, R.style.InputTranslucentNoTitleBar);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The dialog's window takes dialogAnim for its transitions because the style is set here,
        // before the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnim;
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_login, container);
        wechatButton = rootView.findViewById(R.id.btn_login_wechat);
        qqButton = rootView.findViewById(R.id.btn_login_qq);
        phoneButton = rootView.findViewById(R.id.btn_login_phone);
        cancelButton = rootView.findViewById(R.id.btn_dialog_cancel);

        View contentContainer = rootView.findViewById(R.id.content_container);
        // The content area has a listener too, so taps on it are consumed, land in onClick's
        // default branch and never reach root_container, which would cancel.
        contentContainer.setOnClickListener(this);
        rootView.findViewById(R.id.root_container).setOnClickListener(this);

        wechatButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        phoneButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return rootView;
    }

    public void setHostFragment(Fragment hostFragment) {
        this.hostFragment = hostFragment;
    }

    /**
     * Exposes the pending QQ listener, which is null before a QQ tap and again after the login
     * callback fires.
     */
    public com.tencent.tauth.IUiListener getQqListener() {
        return qqListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dialog_cancel:
            case R.id.root_container:
                ToastUtils.showToast("取消");
                // A tap outside the content (root_container) counts as cancel, the same as the
                // cancel button; the callback hears it before the dialog dismisses.
                if (callback != null) {
                    callback.onCancel();
                }
                dismiss();
                break;
            case R.id.btn_login_phone:
                // Precondition: the host is a BaseActivity; otherwise initLoginManager leaves
                // loginManager null.
                if (loginManager == null) {
                    initLoginManager();
                }
                loginManager.loginByPhone();
                dismiss();
                break;
            case R.id.btn_login_qq:
                if (loginManager == null) {
                    initLoginManager();
                }
                // No dismiss here, because the dialog must stay added to receive onActivityResult
                // for the QQ request, and that method dismisses it.
                qqListener = loginManager.loginByQq(this);
                break;
            case R.id.btn_login_wechat:
                if (loginManager == null) {
                    initLoginManager();
                }
                loginManager.loginByWechat();
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // QQ login request code
            case 11101:
                // A null intent is treated as the user backing out: a cancel toast appears and the
                // listener is not called.
                if (data == null) {
                    ToastUtils.showToast(getString(R.string.btn_cancel));
                } else if (qqListener != null) {
                    com.tencent.tauth.Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
                }
                // Dismisses on both outcomes, closing the QQ route that onClick left open.
                dismiss();
                break;
            default:
                break;
        }
    }

    private void initLoginManager() {
        if (getActivity() instanceof BaseActivity) {
            // The anonymous callback reads the dialog's callback field when the event fires, so a
            // callback set after construction still receives it.
            loginManager = new LoginManager((BaseActivity) getActivity(), new LoginManager.LoginCallback() {
                @Override
                public void onSuccess() {
                    if (callback != null) {
                        callback.onLoginSuccess();
                    }
                    // Clearing the listener marks the QQ attempt as finished for getQqListener and
                    // onActivityResult.
                    qqListener = null;
                }

                @Override
                public void onFailure() {
                    if (callback != null) {
                        callback.onLoginFailure();
                    }
                    qqListener = null;
                }
            });
        }
    }

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    /**
     * Receiver on the host side: onCancel comes from this dialog's cancel taps, and the other two
     * come from LoginManager's result.
     */
    public interface LoginCallback {
        void onCancel();

        void onLoginSuccess();

        void onLoginFailure();
    }
}
