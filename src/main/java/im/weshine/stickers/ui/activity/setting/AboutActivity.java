/*
 * Shows the about screen. onCreate inflates the layout, finds the views, fills the version label
 * and binds the two buttons; back finishes the screen, and the order button opens a fixed web page
 * in WebViewActivity. onResume and onPause bracket the visit with page start and end events in two
 * analytics trackers, each using the same page name for its start and end.
 */
package im.weshine.stickers.ui.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.R;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.util.DeviceUtils;

public class AboutActivity extends BaseActivity implements View.OnClickListener{


    private View orderButton;
    private View backButton;
    private TextView versionText;

    public static void start(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViews();

        initVersion();
        bindListeners();
    }

    private void findViews(){
        orderButton = findViewById(R.id.btn_order);
        backButton = findViewById(R.id.btn_back);
        versionText = this.findViewById(R.id.text_version_name);
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd("about");
        StatService.trackEndPage(GifApplication.getContext(), "关于闪萌");
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onPageStart("about");
        StatService.trackBeginPage(GifApplication.getContext(), "关于闪萌");
        super.onResume();
    }

    /**
     * The label reads the current_version_name string, a space, then the version name from
     * DeviceUtils. This also sets the white status bar, so it runs after super.onCreate.
     */
    private void initVersion(){
        setStatusBarColor(android.R.color.white);
        StringBuilder sb = new StringBuilder();
        sb.append(getResources().getString(R.string.current_version_name));
        sb.append(" ");
        sb.append(DeviceUtils.getAppVersionName());
        versionText.setText(sb.toString());
    }

    private void bindListeners(){
        orderButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Clicks from any view other than back and order are ignored.
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_order:
                WebViewActivity.start(this, "https://www.stickerapp.example/relief");
                break;
            default:
                break;
        }
    }
}
