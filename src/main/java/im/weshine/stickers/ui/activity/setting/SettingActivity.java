/*
 * A settings hub: it shows the cache size, clears the cache, opens web pages and the about screen,
 * opens the share dialog, links to the app market, and logs the user out. Every row except share
 * goes through the single onClick switch by view id, while the share button gets its own listener
 * in findViews. onResume and onPause report page start and end to two analytics trackers, and
 * onResume also shows or hides logout from the stored access token.
 */
package im.weshine.stickers.ui.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.R;
import im.weshine.stickers.cache.CacheUtils;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.ui.dialog.ShareAppDialog;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity implements OnClickListener {

    /**
     * Starts the screen with a plain startActivity, so no result comes back to the caller.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }

    private LinearLayout clearCacheButton;
    private View qqFansButton;
    private View feedbackButton;
    private View orderButton;
    private View markButton;
    private TextView cacheSizeText;
    private View backButton;
    private TextView logoutButton;
    private View aboutButton;
    /**
     * Replaced with a new dialog on each share tap.
     */
    private ShareAppDialog shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViews();
        initData();
        bindListeners();
    }


    private void findViews() {
        clearCacheButton = findViewById(R.id.btn_clear_cache);
        qqFansButton = findViewById(R.id.btn_qq_fans);
        feedbackButton = findViewById(R.id.btn_feedback);
        orderButton = findViewById(R.id.btn_order);
        markButton = findViewById(R.id.btn_mark);
        cacheSizeText = findViewById(R.id.text_cache_size);
        backButton = findViewById(R.id.btn_back);
        logoutButton = findViewById(R.id.btn_logout);
        aboutButton = findViewById(R.id.btn_about_weshine);

        // The share button is wired here instead of in bindListeners, and it builds a fresh
        // ShareAppDialog under the "share_app" tag each time.
        findViewById(R.id.btn_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog = new ShareAppDialog();
                shareDialog.show(getSupportFragmentManager(), "share_app");
            }
        });
    }

    private void initData() {
        // The size is read once at creation and changes after that only through the clear-cache
        // handler.
        cacheSizeText.setText(CacheUtils.getCacheSize());
    }

    private void bindListeners() {
        clearCacheButton.setOnClickListener(this);
        qqFansButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        orderButton.setOnClickListener(this);
        markButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
    }

    /**
     * Each tracker's end call uses the same page name as its start call in onResume, so that the
     * visits pair up.
     */
    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd("Setting");
        StatService.trackEndPage(GifApplication.getContext(), "App设置");
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onPageStart("Setting");
        StatService.trackBeginPage(GifApplication.getContext(), "App设置");
        super.onResume();

        // This runs on every resume, so the button follows any change to the token made while the
        // screen was hidden. An empty or missing token hides it.
        if (!TextUtils.isEmpty(UserPrefs.getAccessToken())) {
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            logoutButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_about_weshine:
                AboutActivity.start(this);
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_clear_cache:
                // The cache is cleared on a daemon thread to keep file work off the main thread.
                // The label update is posted back through the view, since views may only be
                // changed on the UI thread, and it shows a fixed "0K" instead of measuring again.
                ThreadUtils.startDaemon(new Thread() {
                    @Override
                    public void run() {
                        CacheUtils.clearCache();
                        cacheSizeText.post(new Runnable() {
                            @Override
                            public void run() {
                                cacheSizeText.setText("0K");
                            }
                        });
                    }
                });
                break;
            case R.id.btn_feedback:
                WebViewActivity.start(this, "https://mobile.sticker-app.example/feedback");
                break;
            case R.id.btn_logout:
                // The button hides right away instead of waiting for the next onResume check.
                UserPrefs.logout();
                logoutButton.setVisibility(View.GONE);
                ToastUtils.showLongToast(getResources().getString(R.string.logout_tips));
                break;
            case R.id.btn_mark:
                try {
                    // Opens the market page for this app's own package. If no app can handle the
                    // market scheme, startActivity throws, and the catch shows a toast instead.
                    String uri = "market://details?id=" + getPackageName();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                } catch (Exception e) {
                    ToastUtils.showToast("未安装应用市场");
                }
                break;
            case R.id.btn_order:
                WebViewActivity.start(this, "https://www.sticker-app.example/relief");
                break;
            case R.id.btn_qq_fans:
                WebViewActivity.start(this, "https://mobile.sticker-app.example/fans");
                break;
            default:
                break;

        }
    }

}
