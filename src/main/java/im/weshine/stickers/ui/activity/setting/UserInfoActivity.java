/*
 * Shows the signed-in user's profile and lets each field be edited on a separate screen. onCreate
 * binds the views, starts a signed profile request and then wires the clicks. The request's
 * callbacks fill the shared userInfo field and post view updates to the main thread; when the
 * request fails they fall back to values kept in UserPrefs. Clicks open one editor per field with
 * a request code, and onActivityResult matches the same codes to write the returned value into
 * userInfo and the matching view.
 */
package im.weshine.stickers.ui.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.bean.UserInfo;
import im.weshine.stickers.net.HttpRequest;
import im.weshine.stickers.net.SignedUrlBuilder;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.share.ThrowingRunnable;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.util.ImageUtils;
import im.weshine.stickers.util.ThreadUtils;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private RelativeLayout changeAvatarButton;
    private SimpleDraweeView avatarView;
    private RelativeLayout changeNicknameButton;
    private TextView nicknameText;
    private RelativeLayout changeGenderButton;
    private TextView genderText;
    private View synopsisButton;
    private TextView introduceText;
    /**
     * Profile shown on screen. It stays null until the request succeeds or fails; the click and
     * result handlers treat null as having nothing to pass on or update.
     */
    private UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        initViews();
        // Called after initViews because both response callbacks write to the view fields that
        // initViews fills.
        loadUserInfo();
        bindClickListeners();
    }

    private void initViews() {
        backButton = findViewById(R.id.btn_back);
        changeAvatarButton = findViewById(R.id.btn_change_avatar);
        avatarView = findViewById(R.id.image_head);
        changeNicknameButton = findViewById(R.id.btn_change_nickname);
        nicknameText = findViewById(R.id.text_nickname);
        changeGenderButton = findViewById(R.id.btn_change_gender);
        genderText = findViewById(R.id.text_gender);
        synopsisButton = findViewById(R.id.btn_change_synopsis);
        introduceText = findViewById(R.id.text_introduce);
    }

    private void loadUserInfo() {
        setStatusBarColor(android.R.color.white);
        // The token and user id are added as query parameters, and buildSignedUrl produces the
        // final address used by the request.
        SignedUrlBuilder urlBuilder = new SignedUrlBuilder("https://api.example/v3.0/account/profile");
        urlBuilder.addParam("token", UserPrefs.getAccessToken());
        urlBuilder.addParam("uid", UserPrefs.getUserId());
        String url = urlBuilder.buildSignedUrl();
        new HttpRequest<UserInfo>()
                .setUrl(url)
                .setResponseType(new TypeToken<BaseBean<UserInfo>>() {
                }.getType())
                .setCallback(new HttpRequest.Callback<UserInfo>() {
                    @Override
                    public void onError(Exception e) {
                        // Fall back to the locally stored profile
                        if (userInfo == null) {
                            // Prefs are read only when nothing has been loaded yet, so an existing
                            // userInfo is shown again as it is. The prefs hold whatever the last
                            // successful load saved.
                            userInfo = new UserInfo();
                            userInfo.avatar = UserPrefs.getAvatar();
                            userInfo.nickname = UserPrefs.getNickname();
                            userInfo.gender = UserPrefs.getGender();
                            userInfo.introduce = UserPrefs.getIntroduce();
                        }
                        // Every view write in both callbacks goes through runOnMainThread rather
                        // than touching the views directly from the callback.
                        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                            @Override
                            protected void execute() {
                                // An empty or null avatar shows the bundled default image instead
                                // of starting a load.
                                if(!TextUtils.isEmpty(userInfo.avatar)) {
                                    ImageUtils.loadImage(avatarView, userInfo.avatar);
                                } else {
                                    avatarView.setImageResource(R.drawable.default_avatar);
                                }
                                nicknameText.setText(userInfo.nickname);
                                showGender(userInfo.gender);
                                introduceText.setText(userInfo.introduce);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(UserInfo userInfo, BaseBean.Pagination page) {
                        // A null payload is ignored: no prefs are written and the views keep what
                        // they showed, unlike the error path, which falls back to prefs.
                        if(userInfo != null) {
                            // Saving here is what lets a later failed load rebuild the profile
                            // from prefs.
                            UserPrefs.saveUserInfo(userInfo);
                            UserInfoActivity.this.userInfo = userInfo;
                            ThreadUtils.runOnMainThread(new ThrowingRunnable() {
                                @Override
                                protected void execute() {
                                    if(!TextUtils.isEmpty(UserInfoActivity.this.userInfo.avatar)) {
                                        ImageUtils.loadImage(avatarView, UserInfoActivity.this.userInfo.avatar);
                                    } else {
                                        avatarView.setImageResource(R.drawable.default_avatar);
                                    }
                                    nicknameText.setText(UserInfoActivity.this.userInfo.nickname);
                                    showGender(UserInfoActivity.this.userInfo.gender);
                                    introduceText.setText(UserInfoActivity.this.userInfo.introduce);
                                }
                            });
                        }
                    }
                })
                .execute();
    }

    /**
     * Maps the stored code to a label. 1 shows the boy string and 2 the girl string; any other
     * value, such as the default 0, sets null and so empties the label.
     */
    private void showGender(int gender) {
        String genderStr = null;
        switch (gender) {
            case 1:
                genderStr = getResources().getString(R.string.boy);
                break;
            case 2:
                genderStr = getResources().getString(R.string.girl);
                break;
        }
        genderText.setText(genderStr);
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        changeAvatarButton.setOnClickListener(this);
        changeGenderButton.setOnClickListener(this);
        changeNicknameButton.setOnClickListener(this);
        synopsisButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each request code here has a matching case in onActivityResult: 111 nickname, 222
        // introduction, 333 gender, 444 avatar. When userInfo is null, the editors get null, or 0
        // for gender.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_change_avatar:
                AvatarActivity.start(this, 444, userInfo != null ? userInfo.avatar : null);
                break;
            case R.id.btn_change_gender:
                GenderActivity.launch(this, 333, userInfo == null ? 0 : userInfo.gender);
                break;
            case R.id.btn_change_nickname:
                NickNameActivity.launch(this, 111, userInfo != null ? userInfo.nickname : null);
                break;
            case R.id.btn_change_synopsis:
                IntroductionActivity.launch(this, 222, userInfo != null ? userInfo.introduce : null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result returns before super is called, whatever the request code.
        if(resultCode == RESULT_CANCELED) {
            return;
        }
        // Each case changes only the in-memory userInfo and the view; nothing here writes to
        // UserPrefs.
        switch (requestCode) {
            case 111:
                if(data != null) {
                    String name = data.getStringExtra("name");
                    // Names that are empty after trimming, such as three spaces, are ignored. An
                    // accepted name is stored untrimmed.
                    if(name != null && !TextUtils.isEmpty(name.trim())) {
                        if(userInfo != null) {
                            userInfo.nickname = name;
                        }
                        nicknameText.setText(name);
                    }
                }
                break;
            case 333:
                if(data != null) {
                    // A missing extra gives 0, which showGender turns into an empty label.
                    int gender = data.getIntExtra("gender", 0);
                    if(userInfo != null) {
                        userInfo.gender = gender;
                    }
                    showGender(gender);
                }
                break;
            case 222:
                if(data != null) {
                    // Unlike nickname and avatar, the introduction is not checked, so a missing
                    // extra sets null and clears the text.
                    String introduction = data.getStringExtra("introduction");
                    if(userInfo != null) {
                        userInfo.introduce = introduction;
                    }
                    introduceText.setText(introduction);
                }
                break;
            case 444:
                if(data != null) {
                    String avatar = data.getStringExtra("avatar");
                    // Same blank check as the nickname; only a non-blank value is loaded into the
                    // avatar view.
                    if(avatar != null && !TextUtils.isEmpty(avatar.trim())) {
                        if(userInfo != null) {
                            userInfo.avatar = avatar;
                        }
                        ImageUtils.loadImage(avatarView, avatar);
                    }
                }
                break;
            default:
                // Request codes not issued by onClick are passed to the base activity.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
