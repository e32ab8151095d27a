/*
 * Each test opens a page, asks its bridge for the login panel, taps a button in the js_login
 * dialog, and then plays the other side: the server for phone codes, WeChat's message channel, or
 * QQ's activity result. Success is judged by the stored token being one the server accepts for the
 * stored user, not by the UI alone.
 */
package im.weshine.stickers.account;

import static im.weshine.stickers.account.Accounts.idle;
import static im.weshine.stickers.account.Accounts.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.*;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import im.weshine.stickers.R;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.wxapi.WXEntryActivity;
import stubserver.StubServer;

/**
 * Log-in from the panel a page opens (the bridge's showLoginPanel): by phone with the code the
 * server sends; by WeChat and QQ, whose answers come back as the apps send them (WeChat to
 * WXEntryActivity, QQ as the result of the activity it was started as).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * A fixed number, so the server's code for it is looked up under the same key in each test.
     */
    private static final String PHONE = "13812345678";

    private WebViewActivity page;
    private View phone;

    @Before
    public void setUp() {
        Accounts.setUp();
        page = Accounts.page();
    }

    private void tap(int button) {
        // The panel is shown again on every tap, and idle lets the fragment transaction commit
        // before the dialog is looked up by tag.
        Accounts.bridge(page).showLoginPanel();
        idle();
        ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("js_login")).getView().findViewById(button).performClick();
        idle();
    }

    private void openPhone() {
        tap(R.id.btn_login_phone);
        // The phone button opens the phone_login dialog, and the other helpers read that dialog's
        // view.
        phone = ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("phone_login")).getView();
    }

    private void type(int id, String text) {
        ((EditText) phone.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) phone.findViewById(id)).getText().toString();
    }

    private void sendCode() {
        type(R.id.edit_phone, PHONE);
        phone.findViewById(R.id.btn_sent_code).performClick();
        // Waits until the server holds a code and the button's countdown shows 60s.
        idleUntil(() -> StubServer.smsCode(PHONE) != null && "60s".equals(text(R.id.btn_sent_code)));
    }

    private static void loggedIn() {
        // Waits for the token first, because login completes on other threads.
        idleUntil(() -> UserPrefs.getAccessToken() != null);
        // The stored token is one the server knows, for the stored user.
        assertEquals(UserPrefs.getUserId(), Accounts.profile().get("uid").getAsString());
    }

    /**
     * Builds WeChat's auth answer and delivers it as WeChat would, returning the intent that
     * starts WXEntryActivity.
     */
    private static Intent weChatAuth(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return Accounts.weChatAnswer(resp);
    }

    @Test
    public void phoneCodeFromTheServerLogsIn() {
        openPhone();
        sendCode();
        type(R.id.edit_code, StubServer.smsCode(PHONE));
        phone.findViewById(R.id.btn_login_phone).performClick();
        loggedIn();
    }

    @Test
    public void numberStartingWith19GetsItsCodeAndLogsIn() {
        String number = "19912345678";
        openPhone();
        type(R.id.edit_phone, number);
        // Follows sendCode's steps without waiting for the countdown text, only for the server to
        // hold a code for this number.
        phone.findViewById(R.id.btn_sent_code).performClick();
        idleUntil(() -> StubServer.smsCode(number) != null);
        type(R.id.edit_code, StubServer.smsCode(number));
        phone.findViewById(R.id.btn_login_phone).performClick();
        loggedIn();
    }

    @Test
    public void wrongPhoneCodeShowsTheServersMessage() {
        openPhone();
        sendCode();
        type(R.id.edit_code, "wrong1");
        phone.findViewById(R.id.btn_login_phone).performClick();
        // The toast must be exactly the server's message, and no token may be stored.
        idleUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(UserPrefs.getAccessToken());
    }

    @Test
    public void emptyOrMalformedPhoneIsRefused() {
        openPhone();
        // With the phone field left empty, login is refused before any request and the tip shows
        // at once, so no idling is needed.
        phone.findViewById(R.id.btn_login_phone).performClick();
        assertEquals("手机号码错误", text(R.id.text_tips));
        // A ten-digit number starting with 2 is also refused, and after idling the server still
        // has no code for it.
        type(R.id.edit_phone, "2381234567");
        phone.findViewById(R.id.btn_sent_code).performClick();
        assertEquals("手机号码错误", text(R.id.text_tips));
        idle();
        assertNull(StubServer.smsCode("2381234567"));
    }

    @Test
    public void weChatAnswerLogsIn() {
        Accounts.install(Accounts.WECHAT);
        tap(R.id.btn_login_wechat);
        Intent request = Accounts.lastWeChatRequest();
        // The request's extras rebuild the SDK's SendAuth.Req, whose scope must ask for user info.
        assertEquals("snsapi_userinfo", new SendAuth.Req(request.getExtras()).scope);
        Intent answer = weChatAuth(BaseResp.ErrCode.ERR_OK, "wx-code-7");
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // WXEntryActivity finishes during onCreate, and the login then completes on its own.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).create().get().isFinishing());
        loggedIn();
        // The page learns the outcome through a javascript: URL that calls showLoginPanelCallback
        // with islogin set to true.
        idleUntil(() -> shadowOf(Accounts.webView(page)).getLastLoadedUrl().startsWith("javascript:showLoginPanelCallback({\"islogin\":true"));
    }

    @Test
    public void cancelledWeChatAnswerLogsNobodyIn() throws Exception {
        Accounts.install(Accounts.WECHAT);
        tap(R.id.btn_login_wechat);
        Robolectric.buildActivity(WXEntryActivity.class, weChatAuth(BaseResp.ErrCode.ERR_USER_CANCEL, null)).create();
        // A short real sleep before idling, so work that other threads post to the looper is there
        // to run.
        Thread.sleep(300);
        idle();
        assertEquals("取消", ShadowToast.getTextOfLatestToast());
        assertNull(UserPrefs.getAccessToken());
    }

    @Test
    public void qqLogsInOnlyWithItsResultHandedBack() {
        Accounts.install(Accounts.QQ);
        tap(R.id.btn_login_qq);
        // QQ is started for a result from the page itself, with key_action asking for login.
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Accounts.QQ, request.intent.getComponent().getPackageName());
        assertEquals("action_login", request.intent.getStringExtra("key_action"));
        idle();
        // Nothing is stored until the result comes back.
        assertNull(UserPrefs.getAccessToken());
        // The result carries QQ's JSON in key_response; an expires_in of 7776000 seconds is 90
        // days.
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("key_response", "{\"openid\":\"o1\",\"access_token\":\"qq-token-9\",\"expires_in\":7776000}"));
        loggedIn();
    }

    @Test
    public void absentWeChatOrQqAsksToInstallIt() {
        tap(R.id.btn_login_wechat);
        assertEquals("请安装最新版微信", ShadowToast.getTextOfLatestToast());
        assertNull(Accounts.lastWeChatRequest());
        tap(R.id.btn_login_qq);
        assertEquals("请安装最新版qq", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        // Something else may still be started for a result, but not QQ.
        assertTrue(started == null || !Accounts.QQ.equals(started.intent.getComponent().getPackageName()));
    }
}
