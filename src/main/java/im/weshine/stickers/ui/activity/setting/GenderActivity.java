/*
 * Lets the user pick a gender of 1 or 2, sends the choice to the profile endpoint, and returns it
 * to the calling activity. The launch value seeds the gender field and the checkmark. A tap on the
 * button that is not current calls saveGender, which checks the network, moves the checkmark, and
 * posts a signed request. On success the value goes to UserPrefs and into a RESULT_OK intent
 * before the screen closes. On error the checkmark goes back to the gender field's value.
 */
package im.weshine.stickers.ui.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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
 * 性别界面
 */
public class GenderActivity extends BaseActivity implements OnClickListener {

    /**
     * The caller gets the outcome in onActivityResult under requestCode, and on RESULT_OK the
     * chosen value is in the "gender" int extra.
     */
    public static void launch(Activity activity, int requestCode, int defValue) {
        Intent intent = new Intent(activity, GenderActivity.class);
        intent.putExtra("default_value", defValue);
        activity.startActivityForResult(intent, requestCode);
    }

    private TextView boyButton;
    private TextView girlButton;
    private ImageView backButton;

    /**
     * Loaded once and then reused. Bounds are set by hand because setCompoundDrawables draws
     * nothing for a drawable whose bounds are empty.
     */
    private Drawable selectedIcon;

    // 1: 男, 2: 女
    private int gender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gender);
        findViews();
        initData();
        bindListeners();
    }

    private void findViews() {
        backButton = findViewById(R.id.btn_back);
        boyButton = findViewById(R.id.btn_boy);
        girlButton = findViewById(R.id.btn_girl);
    }


    private void initData() {
        setStatusBarColor(android.R.color.white);
        // Stays as the result unless a save succeeds, so the back button or system back returns
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        // A missing extra gives 0, and updateGenderIcon then matches neither case, so no checkmark
        // is drawn at first.
        gender = getIntent().getIntExtra("default_value", 0);
        updateGenderIcon(gender);
    }

    private void updateGenderIcon(int gender) {

        if (selectedIcon == null) {
            selectedIcon = getResources().getDrawable(R.drawable.selected_1);
            selectedIcon.setBounds(0, 0, selectedIcon.getIntrinsicWidth(),
                    selectedIcon.getIntrinsicHeight());
        }

        // Only 1 and 2 change the buttons. Any other value leaves both compound drawables as they
        // were.
        switch (gender) {
            case 1:
                boyButton.setCompoundDrawables(null, null, selectedIcon, null);
                girlButton.setCompoundDrawables(null, null, null, null);
                break;
            case 2:
                girlButton.setCompoundDrawables(null, null, selectedIcon, null);
                boyButton.setCompoundDrawables(null, null, null, null);
                break;
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        boyButton.setOnClickListener(this);
        girlButton.setOnClickListener(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_boy:
                // A tap on the already current gender sends nothing.
                if (gender != 1) {
                    saveGender(1);
                }
                break;
            case R.id.btn_girl:
                if (gender != 2) {
                    saveGender(2);
                }
                break;
        }
    }

    private void saveGender(final int newGender) {
        // A network type of 0 counts as offline here. The method returns before the checkmark
        // moves or any request starts.
        if (DeviceUtils.getNetworkType() == 0) {
            ToastUtils.showToast(R.string.no_network);
            return;
        }
        // The checkmark moves before the request and moves back after an error. The gender field
        // keeps its starting value, so after an error the same button sends the request again.
        updateGenderIcon(newGender);

        String url = "https://api.sticker-app.example/v3.0/account/updateProfile";
        SignedUrlBuilder builder = new SignedUrlBuilder(url);
        builder.addAuthParams();

        // showProgress is matched by a hideProgress call in both callbacks.
        setProgressDisabled(true);
        showProgress();

        // The endpoint is told which profile field to change, and the value goes as a decimal
        // string, "1" or "2".
        new HttpRequest<Object>()
                .setUrl(builder.buildSignedUrl())
                .setMethod("POST")
                .addFormField("field", "gender")
                .addFormField("profile", String.valueOf(newGender))
                .setCallback(new HttpRequest.Callback<Object>() {
                    @Override
                    public void onError(Exception e) {
                        hideProgress();
                        ToastUtils.showToast(e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateGenderIcon(gender);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Object data, BaseBean.Pagination page) {
                        hideProgress();
                        // The result intent and the stored preference both take newGender, and the
                        // gender field is left as it was because the activity finishes here.
                        UserPrefs.setGender(newGender);
                        Intent result = new Intent();
                        result.putExtra("gender", newGender);
                        setResult(Activity.RESULT_OK, result);
                        finish();
                    }
                }).execute();
    }
}
