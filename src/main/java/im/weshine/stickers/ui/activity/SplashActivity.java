/*
 * Launch screen that counts down through messages on a Handler and then finishes; the overridden
 * finish always starts MainActivity first. A stored ad is shown only inside its start and end
 * window and only when its image file exists and is not empty. An ad outside its window, or one
 * with no image path, is cleared from UserPrefs. Pausing removes the pending tick and resuming
 * posts one again. A click on the shown ad, or on the skip text, ends the screen early.
 */
package im.weshine.stickers.ui.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.AdInfoL;
import im.weshine.stickers.prefs.UserPrefs;

import java.io.File;
import java.util.HashMap;

/**
 * 闪屏页
 */
public class SplashActivity extends BaseActivity implements View.OnClickListener {

    private static String TAG = "Splash_activity";
    private ImageView adImage;
    private TextView skipText;
    private AdInfoL adInfo = UserPrefs.getAdInfo();
    /**
     * 4 when an ad is shown, forced to 1 otherwise. With an ad, ticks at 0 to 3 seconds display 4,
     * 3, 2 and 1, and the tick at 4 seconds finishes. Without an ad, the second tick at 1 second
     * finishes.
     */
    private int countdown = 4;
    /**
     * Built with the default constructor on the main thread, so messages run on the main looper,
     * where touching skipText is allowed.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3245:
                    if (countdown > 0) {
                        skipText.setText("跳过 " + countdown + "s");
                        countdown--;
                        countdownHandler.sendEmptyMessageDelayed(3245, 1 * 1000);
                    } else {
                        finish();
                    }
                    break;

                default:
                    break;
            }
        }
    };
    private boolean adShown = false;

    @Override
    public void finish() {
        // Every exit passes through here, whether the countdown ends, skip is tapped or the ad is
        // opened, so MainActivity is always started before this screen closes.
        MainActivity.start(this, false, 0);
        super.finish();
        overridePendingTransition(R.anim.activity_none, R.anim.scale_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_splash);

        adImage = findViewById(R.id.image);
        skipText = findViewById(R.id.text_time);

        AdInfoL adInfo = UserPrefs.getAdInfo();
        if (!TextUtils.isEmpty(adInfo.getId())) {
            long currentTime = System.currentTimeMillis();
            // For example, an ad whose end time has passed is cleared even if its image file still
            // exists.
            if (currentTime >= adInfo.getEndDateTime() || currentTime < adInfo.getStartDateTime() || TextUtils.isEmpty(adInfo.getImage())) {
                UserPrefs.clearAdInfo();
            } else {
                File imageFile = new File(adInfo.getImage());
                // A missing or empty file keeps the stored ad but shows nothing, and the short
                // countdown applies.
                if (imageFile.exists() && imageFile.isFile() && imageFile.length() > 0) {
                    adShown = true;
                    adImage.setImageBitmap(BitmapFactory.decodeFile(this.adInfo.getImage()));
                    HashMap<String, String> map = new HashMap<>();
                    map.put("ad_id",adInfo.getId());
                    MobclickAgent.onEvent(this,"ad_show",map);
                }
            }
        }

        if (!adShown) {
            skipText.setVisibility(View.GONE);
            countdown = 1;
        }

        adImage.setOnClickListener(this);
        skipText.setOnClickListener(this);

        // onResume then finds this tick pending and does not post a second one, so only one chain
        // of ticks runs.
        countdownHandler.sendEmptyMessage(3245);
    }

    @Override
    protected void onPause() {
        // Stops the countdown while the screen is hidden, so it cannot finish in the background.
        if (countdownHandler != null && countdownHandler.hasMessages(3245)) {
            countdownHandler.removeMessages(3245);
        }
        MobclickAgent.onPageEnd("splash");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("splash");
        if (countdownHandler != null && !countdownHandler.hasMessages(3245)) {
            countdownHandler.sendEmptyMessage(3245);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image:
                // A tap on the image does nothing unless the ad passed every check in onCreate.
                if (adShown && this.adInfo != null) {

                    HashMap<String, String> map = new HashMap<>();
                    map.put("ad_id",this.adInfo.getId());
                    MobclickAgent.onEvent(this,"ad_click",map);

                    // Open types 1 and 3 open the URL in WebViewActivity, and 2 hands it to an
                    // external VIEW intent. Any other value does nothing, and the countdown keeps
                    // running. finish() comes first: it starts MainActivity, and the page must
                    // open on top of it.
                    switch (this.adInfo.getOpenType()) {
                        case 1:
                            finish();
                            WebViewActivity.start(this, this.adInfo.getUrl());
                            break;
                        case 2:
                            finish();
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(this.adInfo.getUrl()));
                            startActivity(intent);
                            break;
                        case 3:
                            finish();
                            WebViewActivity.start(this, this.adInfo.getUrl());
                            break;
                        default:
                            break;
                    }
                }
                break;
            case R.id.text_time:
                // Finishes at once without waiting for the remaining ticks.
                finish();
                break;
            default:
                break;
        }
    }
}
