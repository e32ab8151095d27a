package im.weshine.stickers.account;

import static im.weshine.stickers.account.Accounts.idle;
import static im.weshine.stickers.account.Accounts.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import im.weshine.stickers.R;
import im.weshine.stickers.bridge.JsBridge;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.web.WebViewContainer;
import stubserver.StubServer;

/**
 * Phone log-in from the log-in panel a page opens (the bridge's showLoginPanel): the code the
 * server sends, typed in as the user reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {

    private static final String PHONE = "13812345678";

    private WebViewActivity activity;
    private View dialog;

    @Before
    public void setUp() {
        Accounts.setUp();
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.start(launcher, "https://m.app.example/post/detail?id=7", null);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebViewContainer container = (WebViewContainer) ((android.view.ViewGroup) activity.findViewById(R.id.web_container)).getChildAt(0);
        ((JsBridge) shadowOf(container.getWebView()).getJavascriptInterface("JSInterface")).showLoginPanel();
        idle();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("js_login")).getView()
                .findViewById(R.id.btn_login_phone).performClick();
        idle();
        dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("phone_login")).getView();
    }

    private void type(int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private String tips() {
        return ((TextView) dialog.findViewById(R.id.text_tips)).getText().toString();
    }

    private void sendCode() {
        dialog.findViewById(R.id.btn_sent_code).performClick();
        idleUntil(() -> StubServer.smsCode(PHONE) != null
                && "60s".equals(((TextView) dialog.findViewById(R.id.btn_sent_code)).getText().toString()));
    }

    @Test
    public void codeFromTheServerLogsIn() {
        type(R.id.edit_phone, PHONE);
        sendCode();
        type(R.id.edit_code, StubServer.smsCode(PHONE));
        dialog.findViewById(R.id.btn_login_phone).performClick();
        idleUntil(() -> UserPrefs.getAccessToken() != null);
        // The stored token is one the server knows, for the stored user.
        assertEquals(UserPrefs.getUserId(), Accounts.profile().get("uid").getAsString());
    }

    @Test
    public void wrongCodeShowsTheServersMessage() {
        type(R.id.edit_phone, PHONE);
        sendCode();
        type(R.id.edit_code, "wrong1");
        dialog.findViewById(R.id.btn_login_phone).performClick();
        idleUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(UserPrefs.getAccessToken());
    }

    @Test
    public void emptyOrMalformedPhoneIsRefused() {
        dialog.findViewById(R.id.btn_login_phone).performClick();
        assertEquals("手机号码错误", tips());
        type(R.id.edit_phone, "2381234567");
        dialog.findViewById(R.id.btn_sent_code).performClick();
        assertEquals("手机号码错误", tips());
        type(R.id.edit_phone, PHONE);
        dialog.findViewById(R.id.btn_login_phone).performClick();
        assertEquals("验证码错误", tips());
        idle();
        assertNull(StubServer.smsCode("2381234567"));
        assertNull(UserPrefs.getAccessToken());
    }
}
