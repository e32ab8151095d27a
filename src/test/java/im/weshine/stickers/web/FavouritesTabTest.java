/*
 * Opens MainActivity on tab 1 through MainActivity.start(launcher, 1) and keeps the
 * ActivityController, so a test can deliver a new intent to the same activity. Setup takes the
 * WebView from the pager's own fragment 1. Tests call its JSInterface bridge directly and check
 * the answer as the last javascript: URL loaded. Besides the bridge hooks, it checks tab switching
 * both by the page and by a new intent.
 */
package im.weshine.stickers.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import im.weshine.stickers.R;
import im.weshine.stickers.bridge.JsBridge;
import im.weshine.stickers.net.SignedUrlBuilder;
import im.weshine.stickers.ui.activity.MainActivity;
import im.weshine.stickers.ui.activity.PostActivity;
import im.weshine.stickers.ui.adapter.HomeTabAdapter;
import im.weshine.stickers.ui.dialog.LoadingDialog;
import stubserver.StubServer;

/**
 * The favourites tab (WebFragment) of the main screen, opened on that tab as the app opens it
 * (MainActivity.start(context, 1)): its page loads once the tab shows, and the page's bridge calls
 * reach the fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTabTest {

    /**
     * Kept so newIntent can reach the running activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private JsWebView webView;

    @Before
    public void setUp() {
        StubServer.start();
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity.start(launcher, 1);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The idle runs posted work, so the tab's page has been loaded before the WebView is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The pager adapter's fragment 1 is the instance shown on screen, so its WebView is the
        // one the tab loaded.
        ViewGroup page = ((HomeTabAdapter) pager.getAdapter()).getFragment(1).getView().findViewById(R.id.web_container);
        webView = ((WebViewContainer) page.getChildAt(0)).getWebView();
    }

    @Test
    public void favouritesPageLoadsWhenTheTabShows() {
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(new SignedUrlBuilder("https://m.stickerapp.example/favor/list").buildUrl(),
                shadowOf(webView).getLastLoadedUrl());
        // The bridge is registered under this name; the other tests cast it to JsBridge.
        assertNotNull(shadowOf(webView).getJavascriptInterface("JSInterface"));
    }

    @Test
    public void postFeedFromTheTabHandsThePostToThePage() {
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("JSInterface");
        bridge.postFeed("{\"callback\":\"onPosted\"}");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PostActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("server_result", "{\"id\":\"p9\"}"));
        // The server_result extra reaches the callback as given, with no quoting.
        assertEquals("javascript:onPosted({\"id\":\"p9\"})", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void magicTextGoesToThePageAsOneStringLiteral() {
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("JSInterface");
        bridge.magicImage("{\"word\":\"XX\",\"callback\":\"onMagic\"}");
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_magic");
        ((EditText) dialog.getView().findViewById(R.id.edit_name)).setText("it's \"好\"");
        dialog.getView().findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals("javascript:onMagic(\"it's \\\"好\\\"\")", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void homeTabIsSelectedByThePageAndByTheMainScreensIntent() {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        ((JsBridge) shadowOf(webView).getJavascriptInterface("JSInterface")).switchMainTab("{\"index\":0}");
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(1);
        // The intent MainActivity.start records is delivered to the running activity through
        // newIntent, and its tab 0 must replace the current tab 1.
        MainActivity.start(activity, 0);
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void progressShowsOnlyWhileThePageLoads() {
        activity.setProgressDisabled(false);
        String page = shadowOf(webView).getLastLoadedUrl();
        // The page callbacks are called directly on the favourites URL already loaded.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, page, null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        assertFalse(loading.isShowing());
    }

    @Test
    public void magicDialogTakesTheLatestCallsWordAndCallback() {
        // the page has started loading, as it has before the page can call the bridge
        shadowOf(webView).getWebViewClient().onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("JSInterface");
        // As in the emoji home test, the second call's word and callback replace the first's.
        bridge.magicImage("{\"word\":\"XX好\",\"callback\":\"onMagicA\"}");
        shadowOf(Looper.getMainLooper()).idle();
        bridge.magicImage("{\"word\":\"XX加油\",\"callback\":\"onMagicB\"}");
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_magic");
        assertEquals("加油", ((EditText) dialog.getView().findViewById(R.id.edit_name)).getText().toString());
        dialog.getView().findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals("javascript:onMagicB(\"加油\")", shadowOf(webView).getLastLoadedUrl());
    }
}
