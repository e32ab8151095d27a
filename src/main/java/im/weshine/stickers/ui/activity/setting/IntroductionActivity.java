/*
 * Edits the user's self-introduction and shows a live remaining-count number, then saves the text
 * to the profile endpoint and returns it to the caller. bindListeners attaches the counter
 * watcher, loads the launch text into the field and puts the cursor at its end. The store button
 * compares the text with the launch value: unchanged text closes the screen, and changed text is
 * sent after a network check. Success stores the text in UserPrefs and returns it with RESULT_OK.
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
 * 编辑个人介绍界面
 *
 */
public class IntroductionActivity extends BaseActivity implements OnClickListener{

    /**
     * On RESULT_OK the caller finds the saved text in the "introduction" string extra.
     */
    public static void launch(Activity activity, int requestCode, String defValue) {
        Intent intent = new Intent(activity, IntroductionActivity.class);
        intent.putExtra("default_value", defValue);
        activity.startActivityForResult(intent, requestCode);
    }

    private EditText contentEdit;
    private TextView storeButton;
    private TextWatcher textWatcher;
    private ImageView backButton;
    /**
     * The text the screen was launched with. The store button compares against it to decide
     * whether a request is needed.
     */
    private String originalText;
    private TextView wordCountText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        findViews();
        initData();
        bindListeners();
    }

    private void findViews() {
        backButton = findViewById(R.id.btn_back);
        storeButton = findViewById(R.id.btn_store);
        contentEdit = findViewById(R.id.edit_content);
        wordCountText = findViewById(R.id.text_text_num);
    }

    private void initData() {
        setStatusBarColor(android.R.color.white);
        // Stays as the result unless a save succeeds, so leaving without saving reports
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        storeButton.setOnClickListener(this);

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts ASCII as one unit and everything else as two, then shows 50 minus half
                // the units. Example: "ab你" is 1+1+2 = 4 units and shows 48; "abc" is 3 units, 3/2
                // = 1, and shows 49. Each UTF-16 char counts, so an emoji made of a surrogate pair
                // costs 4 units. The layout's MaxLengthEditText (maxLength 50) caps the input at
                // 100 units, so the number stops at 0.
                int len = 0;
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    if (c < 128) {
                        len += 1;
                    } else {
                        len += 2;
                    }
                }
                int remainingCount = 50 - len / 2;
                wordCountText.setText(String.valueOf(remainingCount));
            }
        };
        // The watcher is attached before the launch text is set, so that setText already runs
        // afterTextChanged and the counter starts out right for the loaded text.
        contentEdit.addTextChangedListener(textWatcher);

        // If the extra is missing, originalText is null and the field stays empty. The length call
        // then throws, and the catch below absorbs it.
        originalText = getIntent().getStringExtra("default_value");
        contentEdit.setText(originalText);

        try {
            contentEdit.setSelection(originalText.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the watcher so that it stops updating the counter view once the activity is
        // destroyed.
        if (contentEdit != null) {
            contentEdit.removeTextChangedListener(textWatcher);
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
                contentEdit.setText(null);
                break;
            case R.id.btn_store:
                Editable text = contentEdit.getText();
                // An empty field becomes "". Against a null launch value that counts as a change,
                // so a request with an empty profile is sent.
                String content = TextUtils.isEmpty(text) ? "" : text.toString();
                if(content.equals(originalText)){
                    finish();
                } else {
                    // The network check runs only when there is something to send, so unchanged
                    // text closes the screen even when offline.
                    if (DeviceUtils.getNetworkType() == 0) {
                        ToastUtils.showToast(R.string.no_network);
                        return;
                    }
                    saveIntroduction(content);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Posts the raw text as the profile value of the introduce field. On error only a toast
     * appears and the screen stays open with the text intact, so the user can tap store again. On
     * success the text is stored, returned and the screen closes.
     */
    private void saveIntroduction(final String introduction) {
        String url = "https://api.sticker-app.example/v3.0/account/updateProfile";
        SignedUrlBuilder builder = new SignedUrlBuilder(url);
        builder.addAuthParams();

        setProgressDisabled(true);
        showProgress();

        new HttpRequest<Object>()
                .setUrl(builder.buildSignedUrl())
                .setMethod("POST")
                .addFormField("field", "introduce")
                .addFormField("profile", introduction)
                .setCallback(new HttpRequest.Callback<Object>() {
                    @Override
                    public void onError(Exception e) {
                        hideProgress();
                        ToastUtils.showToast(e.getMessage());
                    }

                    @Override
                    public void onSuccess(Object data, BaseBean.Pagination page) {
                        hideProgress();
                        UserPrefs.setIntroduce(introduction);
                        Intent result = new Intent();
                        result.putExtra("introduction", introduction);
                        setResult(Activity.RESULT_OK, result);
                        finish();
                    }
                }).execute();
    }
}
