package im.weshine.stickers.account;

import static im.weshine.stickers.account.Accounts.idle;
import static im.weshine.stickers.account.Accounts.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import im.weshine.stickers.R;
import im.weshine.stickers.bridge.JsBridge;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.web.JsWebView;
import im.weshine.stickers.web.WebViewContainer;
import im.weshine.stickers.wxapi.WXEntryActivity;

/**
 * WeChat and QQ log-in from the log-in panel a page opens; the apps' answers come back as the
 * apps send them (WeChat to WXEntryActivity, QQ as the result of the activity it was started as).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLoginTest {

    private WebViewActivity activity;
    private JsWebView webView;
    private DialogFragment panel;

    @Before
    public void setUp() {
        Accounts.setUp();
        Apps.forgetHandles();
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.start(launcher, "https://m.app.example/post/detail?id=7", null);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        webView = ((WebViewContainer) ((ViewGroup) activity.findViewById(R.id.web_container)).getChildAt(0)).getWebView();
    }

    private void tap(int button) {
        ((JsBridge) shadowOf(webView).getJavascriptInterface("JSInterface")).showLoginPanel();
        idle();
        panel = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("js_login");
        panel.getView().findViewById(button).performClick();
        idle();
    }

    private static SendAuth.Resp weChatAuth(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    @Test
    public void weChatAbsentGetsTheCodesMessage() {
        tap(R.id.btn_login_wechat);
        assertEquals("请安装最新版微信", ShadowToast.getTextOfLatestToast());
        assertNull(Apps.lastWeChatRequest());
    }

    @Test
    public void weChatAnswerLogsIn() {
        Apps.install(Apps.WECHAT);
        tap(R.id.btn_login_wechat);
        Intent request = Apps.lastWeChatRequest();
        assertNotNull("no request reached WeChat", request);
        assertEquals("snsapi_userinfo", new SendAuth.Req(request.getExtras()).scope);

        Intent answer = Apps.weChatAnswer(weChatAuth(BaseResp.ErrCode.ERR_OK, "wx-code-7"));
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).create().get().isFinishing());
        idleUntil(() -> UserPrefs.getAccessToken() != null);
        assertEquals(UserPrefs.getUserId(), Accounts.profile().get("uid").getAsString());
        idleUntil(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:showLoginPanelCallback({\"islogin\":true"));
    }

    @Test
    public void cancelledWeChatAnswerLogsNobodyIn() throws Exception {
        Apps.install(Apps.WECHAT);
        tap(R.id.btn_login_wechat);
        Robolectric.buildActivity(WXEntryActivity.class,
                Apps.weChatAnswer(weChatAuth(BaseResp.ErrCode.ERR_USER_CANCEL, null))).create();
        idle();
        Thread.sleep(300);
        idle();
        assertEquals("取消", ShadowToast.getTextOfLatestToast());
        assertNull(UserPrefs.getAccessToken());
    }

    @Test
    public void qqLogsInOnlyWithItsResultHandedBack() {
        Apps.install(Apps.QQ);
        tap(R.id.btn_login_qq);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Apps.QQ, request.intent.getComponent().getPackageName());
        assertEquals("action_login", request.intent.getStringExtra("key_action"));
        idle();
        assertNull(UserPrefs.getAccessToken());

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("key_response", "{\"openid\":\"o1\",\"access_token\":\"qq-token-9\",\"expires_in\":7776000}"));
        idleUntil(() -> UserPrefs.getAccessToken() != null);
        assertEquals(UserPrefs.getUserId(), Accounts.profile().get("uid").getAsString());
    }

    @Test
    public void qqAbsentGetsTheCodesMessage() {
        tap(R.id.btn_login_qq);
        assertEquals("请安装最新版qq", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(started == null || !Apps.QQ.equals(started.intent.getComponent().getPackageName()));
    }
}
