/*
 * Turns an incoming weshineapp deep link into a back stack of MainActivity under WebViewActivity,
 * then finishes itself in the same onCreate. Only the stickers.android.app host is acted on; any
 * other scheme or host, or a missing Intent or Uri, just finishes. Page-timing analytics cover the
 * brief time the screen is resumed.
 */
package im.weshine.stickers.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * 外部入口
 * H5页面的交互入口
 * 外部跳转的入口交互都走这个页面
 * <p>
 * 模块内部解刨Uri
 * weshineapp://stickers.android.app?type=web&url=...
 * <p>
 * 其中的路由匹配情况
 * type:指定打开的方式
 * - web: 通过网页打开
 * - 其他: 打开离线页面
 * url:具体需要打开的地址
 */

public class ExternalEntranceActivity extends BaseActivity {
    private static String logTag = ExternalEntranceActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bare TextView is enough as content, because the activity finishes before it shows
        // anything.
        setContentView(new TextView(this));

        Intent intent = getIntent();
        if (intent != null) {
            String scheme = intent.getScheme();

            if (scheme != null && scheme.equals("weshineapp")) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String host = uri.getHost();
                    if ("stickers.android.app".equals(host)) {
                        final String type = uri.getQueryParameter("type");
                        if (type == null) {
                            MainActivity.start(this, 0);
                        } else {
                            // Both intents go to startActivities, so WebViewActivity sits on top
                            // of MainActivity and backing out of the page lands on the main
                            // screen.
                            Intent[] intentArray = new Intent[2];
                            intentArray[0] = new Intent(this, MainActivity.class);
                            intentArray[0].putExtra("is_splash", false);

                            switch (type) {
                                case "web":
                                    intentArray[1] = new Intent(this, WebViewActivity.class);
                                    String finalUrl;
                                    String url = uri.getQueryParameter("url");
                                    // A blank or whitespace-only url falls back to the bundled
                                    // offline asset page, the same as an unknown type.
                                    if (url != null && !url.trim().isEmpty()) {
                                        finalUrl = url;
                                    } else {
                                        finalUrl = "file:///android_asset/offnet1.html";
                                    }
                                    intentArray[1].putExtra("url", finalUrl);
                                    break;
                                default:
                                    intentArray[1] = new Intent(this, WebViewActivity.class);
                                    intentArray[1].putExtra("url", "file:///android_asset/offnet1.html");
                                    break;
                            }
                            startActivities(intentArray);
                        }
                    }
                }
            }
        }
        // finish runs on every path, including rejected links, so this screen never stays in the
        // back stack.
        finish();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd("web_entrance");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("web_entrance");
    }
}
