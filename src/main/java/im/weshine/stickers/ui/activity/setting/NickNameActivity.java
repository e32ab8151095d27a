/*
 * Edits the user's nickname, checks it locally, saves it to the profile endpoint and returns it to
 * the caller. bindListeners attaches a watcher that shows the clear button only while there is
 * text, then loads the launch name and puts the cursor at its end. The store button checks the
 * name in stages and then either closes the screen unchanged or sends a signed request. Success
 * stores the name in UserPrefs and returns it with RESULT_OK.
 */
package im.weshine.stickers.ui.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.net.HttpRequest;
import im.weshine.stickers.net.SignedUrlBuilder;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.util.DeviceUtils;
import im.weshine.stickers.util.ToastUtils;

/**
 * 用户昵称编辑界面
 */
public class NickNameActivity extends BaseActivity implements OnClickListener {

    private EditText nameEdit;
    private ImageView clearButton;
    private TextView storeButton;
    private TextWatcher textWatcher;

    /**
     * On RESULT_OK the caller finds the saved name in the "name" string extra.
     */
    public static void launch(Activity activity, int requestCode, String defValue) {
        Intent intent = new Intent(activity, NickNameActivity.class);
        intent.putExtra("default_value", defValue);
        activity.startActivityForResult(intent, requestCode);
    }

    private ImageView backButton;
    /**
     * The name the screen was launched with, used to skip the request when nothing changed.
     */
    private String originalName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname);
        findViews();
        initData();
        bindListeners();
    }

    private void findViews() {
        backButton = findViewById(R.id.btn_back);
        storeButton = findViewById(R.id.btn_store);
        nameEdit = findViewById(R.id.edit_name);
        clearButton = findViewById(R.id.btn_remove_content);
    }

    private void initData() {
        setStatusBarColor(android.R.color.white);
        // Stays as the result unless a save succeeds, so back navigation reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        storeButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        // The watcher is attached before the launch name is set, so the clear button's visibility
        // already matches the loaded text.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        };
        nameEdit.addTextChangedListener(textWatcher);

        originalName = getIntent().getStringExtra("default_value");
        nameEdit.setText(originalName);

        try {
            // A missing extra leaves originalName null. The length call then throws, and the catch
            // absorbs it.
            nameEdit.setSelection(originalName.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        // Detaches the watcher so it no longer changes the clear button after destruction.
        if (nameEdit != null) {
            nameEdit.removeTextChangedListener(textWatcher);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_remove_content:
                // Emptying the field fires the watcher, which hides the clear button.
                nameEdit.setText(null);
                break;
            case R.id.btn_store:
                Editable text = nameEdit.getText();
                // The checks run in order: empty, whitespace only, character pattern, unchanged,
                // then network. For example, " " fails at trim, "a b" passes trim but fails the
                // pattern because of the space, and "小明_01" passes every check. The pattern allows
                // only CJK characters from U+4E00 to U+9FA5, ASCII letters, digits and underscore.
                if (TextUtils.isEmpty(text)) {
                    ToastUtils.showToast(R.string.name_can_not_null);
                    return;
                }
                String nickname = text.toString();
                if (TextUtils.isEmpty(nickname.trim())) {
                    ToastUtils.showToast(R.string.name_can_not_null);
                    return;
                }
                if (!nickname.matches("^[\\u4e00-\\u9fa5_a-zA-Z0-9]+$")) {
                    ToastUtils.showLongToast("昵称只能由中文，英文字母和数字及_组成");
                    return;
                }
                // An unchanged name closes the screen without a request and without a network
                // check, so the result stays RESULT_CANCELED.
                if (nickname.equals(originalName)) {
                    finish();
                } else {
                    if (DeviceUtils.getNetworkType() == 0) {
                        ToastUtils.showToast(R.string.no_network);
                        return;
                    }
                    saveNickName(nickname);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Posts the name as the profile value of the nickname field. On error a toast appears and the
     * screen stays open for a retry. On success the name is stored and returned and the screen
     * closes.
     */
    private void saveNickName(final String nickname) {
        String url = "https://api.sticker-app.example/v3.0/account/updateProfile";
        SignedUrlBuilder builder = new SignedUrlBuilder(url);
        builder.addAuthParams();

        setProgressDisabled(true);
        showProgress();

        new HttpRequest<Object>()
                .setUrl(builder.buildSignedUrl())
                .setMethod("POST")
                .addFormField("field", "nickname")
                .addFormField("profile", nickname)
                .setCallback(new HttpRequest.Callback<Object>() {
                    @Override
                    public void onError(Exception e) {
                        hideProgress();
                        ToastUtils.showToast(e.getMessage());
                    }

                    @Override
                    public void onSuccess(Object data, BaseBean.Pagination page) {
                        hideProgress();
                        UserPrefs.setNickname(nickname);
                        Intent result = new Intent();
                        result.putExtra("name", nickname);
                        setResult(Activity.RESULT_OK, result);
                        finish();
                    }
                }).execute();
    }

}
