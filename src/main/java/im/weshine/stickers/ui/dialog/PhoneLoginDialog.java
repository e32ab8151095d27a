/*
 * Requests a verification code for a valid number from the server, then passes the number and the
 * code to PhoneLoginCallback.onLogin. A Handler runs the countdown: each message updates the send
 * button's label and posts the next one a second later. The idle label doubles as the flag that
 * allows a new request. onDismiss and onDestroy remove any pending tick, so the countdown stops
 * with the dialog.
 */
package im.weshine.stickers.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.bean.PhoneVerification;
import im.weshine.stickers.net.HttpRequest;
import im.weshine.stickers.net.SignedUrlBuilder;
import im.weshine.stickers.ui.custom.InputRootRelativeLayout;
import im.weshine.stickers.util.ToastUtils;

/**
 * Phone number and verification code login. The send button shows a countdown. Every dismiss
 * reports cancel once, except one that follows a submitted login.
 */
public class PhoneLoginDialog extends BaseDialogFragment implements View.OnClickListener {
    /** A mobile number: 11 digits starting with 1, checked before a code is asked for and before log-in. */
    private static final String PHONE_NUMBER_PATTERN = "^1\\d{10}$";

    private TextView sendCodeButton;
    private TextView loginButton;

    private EditText phoneEdit;
    private EditText codeEdit;
    private TextView tipsText;

    private PhoneLoginCallback callback;
    private InputRootRelativeLayout rootContainer;
    private String phone;
    private View contentContainer;

    /**
     * Seconds left. The handler shows the value and then decrements it, so a run from 60 shows 60s
     * down to 1s and returns to the idle label at 0.
     */
    private int countdown = 60;
    /**
     * The Handler binds to the looper of the thread that constructs the fragment, and only message
     * 0 is handled.
     */
    Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // At zero the idle label returns and nothing more is posted, which ends the
                    // loop and lets requestVerificationCode run again.
                    if (countdown == 0) {
                        sendCodeButton.setText("发送验证码");
                    } else if (countdown > 0) {
                        // Post-decrement: the label shows the current value, and the next tick
                        // sees one less.
                        sendCodeButton.setText(countdown-- + "s");
                        countdownHandler.sendEmptyMessageDelayed(0, 1000L);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Cleared by the paths that report on their own, and set back to true in onDismiss so that the
     * next close decides afresh.
     */
    private boolean cancelOnDismiss = true;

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_login_phone, container);
        sendCodeButton = rootView.findViewById(R.id.btn_sent_code);
        loginButton = rootView.findViewById(R.id.btn_login_phone);
        phoneEdit = rootView.findViewById(R.id.edit_phone);
        codeEdit = rootView.findViewById(R.id.edit_code);
        tipsText = rootView.findViewById(R.id.text_tips);
        // In this layout the InputRootRelativeLayout has the id btn_dialog_cancel, so a tap on the
        // root reaches the cancel branch of onClick.
        rootContainer = rootView.findViewById(R.id.btn_dialog_cancel);

        contentContainer = rootView.findViewById(R.id.content_container);

        // The content area consumes its own taps, so they do not reach the root and cancel.
        contentContainer.setOnClickListener(this);
        rootContainer.setOnClickListener(this);

        sendCodeButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        rootContainer.setMoveView(contentContainer, true);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Removes a pending tick so the handler no longer updates sendCodeButton after the
        // fragment is destroyed.
        if (countdownHandler != null && countdownHandler.hasMessages(0)) {
            countdownHandler.removeMessages(0);
            countdownHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dialog_cancel:
                if (callback != null) {
                    callback.onCancel();
                }
                // onDismiss has no second cancel to report.
                cancelOnDismiss = false;
                dismiss();
                break;
            case R.id.btn_sent_code:
                requestVerificationCode();
                break;
            case R.id.btn_login_phone:
                Editable phoneText = phoneEdit.getText();
                Editable codeText = codeEdit.getText();

                // The number must be non-empty and match PHONE_NUMBER_PATTERN. The tip names the
                // first field that fails, and the dialog stays open.
                if (phoneText == null || TextUtils.isEmpty(phoneText) || !(phoneText.toString().matches(PHONE_NUMBER_PATTERN))) {
                    tipsText.setText("手机号码错误");
                } else if (codeText == null || TextUtils.isEmpty(codeText) || !(codeText.toString().matches("^\\w+$"))) {
                    tipsText.setText("验证码错误");
                } else {
                    if (callback != null) {
                        callback.onLogin(phoneText.toString(), codeText.toString());
                    }
                    codeEdit.setText(null);
                    phoneEdit.setText(null);
                    cancelOnDismiss = false;
                    dismiss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stops a running countdown when the dialog goes away.
        if (countdownHandler != null && countdownHandler.hasMessages(0)) {
            countdownHandler.removeMessages(0);
        }
        if (cancelOnDismiss && callback != null) {
            callback.onCancel();
        }
        cancelOnDismiss = true;
        super.onDismiss(dialog);
    }

    private void requestVerificationCode() {
        // Taps do nothing while the countdown label is shown; only the idle label lets a request
        // through.
        if (!"发送验证码".equals(sendCodeButton.getText())) {
            return;
        }

        Editable phoneText = phoneEdit.getText();
        if (phoneText == null || TextUtils.isEmpty(phoneText) || !(phoneText.toString().matches(PHONE_NUMBER_PATTERN))) {
            tipsText.setText("手机号码错误");
        } else {
            // A signed GET with the phone as its parameter; the response is parsed as a BaseBean
            // wrapping a PhoneVerification.
            new HttpRequest<PhoneVerification>()
                    .setUrl(new SignedUrlBuilder("https://hi.stickerapp.example/v3.0/account/sendVerification")
                            .addParam("phone", phoneText.toString()).buildSignedUrl())
                    .setMethod("GET")
                    .setResponseType(new TypeToken<BaseBean<PhoneVerification>>() {
                    }.getType())
                    .setCallback(new HttpRequest.Callback<PhoneVerification>() {
                        @Override
                        public void onSuccess(PhoneVerification data, BaseBean.Pagination pagination) {
                            phone = data.phone;
                            // Once the dialog is gone (or the handler nulled in onDestroy), a late
                            // response does not start a countdown.
                            if (countdownHandler != null && isAdded()) {
                                // Each success starts again from 60 and posts the first tick at
                                // once.
                                countdown = 60;
                                countdownHandler.sendEmptyMessage(0);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // An error only shows a toast. The label stays idle, so the user can
                            // send again.
                            ToastUtils.showToast(e.getMessage());
                        }
                    })
                    .execute();
        }
    }

    public void setCallback(PhoneLoginCallback callback) {
        this.callback = callback;
    }

    /**
     * Receiver on the host side: onLogin carries the number and code that passed validation, and
     * onCancel any other close.
     */
    public interface PhoneLoginCallback {
        void onCancel();

        void onLogin(String phone, String code);
    }
}
