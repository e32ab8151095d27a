/*
 * Builds MainActivity from the intent MainActivity.start records. It then makes the third pager
 * item through a fresh HomeTabAdapter and adds it over android.R.id.content, so the fragment and
 * its WebView exist outside the pager. Each test calls the fragment's JSInterface object as the
 * page's script would, then reads the screen's answer as the last javascript: URL the WebView
 * loaded. Login is cleared first, so login answers are the logged-out ones.
 */
package im.weshine.stickers.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import im.weshine.stickers.R;
import im.weshine.stickers.bridge.JsBridge;
import im.weshine.stickers.net.SignedUrlBuilder;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.ui.activity.MainActivity;
import im.weshine.stickers.ui.activity.PostActivity;
import im.weshine.stickers.ui.adapter.HomeTabAdapter;
import im.weshine.stickers.ui.dialog.LoadingDialog;
import im.weshine.stickers.ui.fragment.home.EmojiHomeFragment;
import stubserver.StubServer;

/**
 * EmojiHomeFragment, made as the home pager makes it (HomeTabAdapter.getItem past the favourites
 * tab) and shown in the main screen: its page loads and its bridge hooks answer the page.
 */
@RunWith(RobolectricTestRunner.class)
public class EmojiHomeFragmentTest {

    private MainActivity activity;
    private JsWebView webView;
    /**
     * The object the fragment registered on its WebView under the name "JSInterface".
     */
    private JsBridge bridge;

    @Before
    public void setUp() {
        // Logging out makes the login check report false and gets the comment post refused by the
        // stub server.
        UserPrefs.logout();
        StubServer.start();
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity.start(launcher, 0);
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // getItem on a new adapter creates a new fragment instance, separate from the pager's own
        // pages.
        EmojiHomeFragment fragment = (EmojiHomeFragment) new HomeTabAdapter(activity.getSupportFragmentManager()).getItem(2);
        // commitNow attaches the fragment at once so getView is not null; the idle then runs
        // posted work such as the first page load.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup page = fragment.getView().findViewById(R.id.web_container);
        webView = ((WebViewContainer) page.getChildAt(0)).getWebView();
        bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("JSInterface");
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void pageLoadsAndItsHooksAnswerThePage() {
        assertEquals(new SignedUrlBuilder("https://m.sticker-app.example/emoji").buildUrl(), lastUrl());
        bridge.checkLoginStatus();
        // The bridge answers by loading a javascript: URL that calls the callback with a JSON
        // object.
        assertEquals("javascript:checkLoginStatusCallback({\"islogin\":false})", lastUrl());
        bridge.postFeed("{\"callback\":\"onPosted\"}");
        // postFeed starts PostActivity for a result, and the server_result extra of that result is
        // handed to the named callback unchanged.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PostActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("server_result", "{\"id\":\"p9\"}"));
        assertEquals("javascript:onPosted({\"id\":\"p9\"})", lastUrl());
        // Loading a different URL first means the page URL only returns as the last URL if
        // refreshPage really loads it again.
        webView.loadUrl("javascript:void(0)");
        bridge.refreshPage();
        assertEquals(new SignedUrlBuilder("https://m.sticker-app.example/emoji").buildUrl(), lastUrl());
    }

    @Test
    public void commentAnswerGoesToThePagesCallback() throws Exception {
        bridge.postComment("{\"callback\":\"onComment\",\"postId\":\"1\"}");
        // The idle lets the comment dialog fragment be shown so its view can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("post_comment_input")).getView();
        ((EditText) dialog.findViewById(R.id.edit_content)).setText("好");
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        // Up to 500 rounds of 20 ms real sleep plus an idle, about 10 s, because the server's
        // answer arrives off the main thread.
        for (int i = 0; i < 500 && !lastUrl().startsWith("javascript:onComment("); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Nobody is logged in: the server's refusal is the answer the page gets.
        assertTrue(lastUrl(), lastUrl().startsWith("javascript:onComment({\"meta\":{\"status\":401"));
    }

    @Test
    public void progressShowsOnlyWhileThePageLoads() {
        // The loading dialog is enabled before the page callbacks are driven.
        activity.setProgressDisabled(false);
        // The WebViewClient callbacks are called directly, as the WebView here loads no page that
        // would call them.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, lastUrl(), null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, lastUrl());
        assertFalse(loading.isShowing());
    }

    @Test
    public void magicDialogTakesTheLatestCallsWordAndCallback() {
        // Two calls before the dialog is read. The dialog shows the second call's word with its
        // leading XX removed ("XX加油" gives "加油"), and OK answers the second callback, so a later
        // call replaces the earlier one.
        bridge.magicImage("{\"word\":\"XX好\",\"callback\":\"onMagicA\"}");
        shadowOf(Looper.getMainLooper()).idle();
        bridge.magicImage("{\"word\":\"XX加油\",\"callback\":\"onMagicB\"}");
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_magic")).getView();
        assertEquals("加油", ((EditText) dialog.findViewById(R.id.edit_name)).getText().toString());
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        // The text goes to the page as a double-quoted JavaScript string.
        assertEquals("javascript:onMagicB(\"加油\")", lastUrl());
    }
}
