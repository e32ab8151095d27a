/*
 * Each test opens WebViewActivity through open. open builds it from the intent
 * WebViewActivity.start records, idles so the page load runs, and picks out the WebView and the
 * bridge registered under "JSInterface". Tests then call a bridge method or a WebViewClient or
 * WebChromeClient callback directly. They check the next started activity's intent, a dialog or
 * toast, or the last URL the WebView loaded. Results are fed back with
 * ShadowActivity.receiveResult, so the screen's answer can be checked right after.
 */
package im.weshine.stickers.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.JSBigImage;
import im.weshine.stickers.bean.JSVideo;
import im.weshine.stickers.bridge.JsBridge;
import im.weshine.stickers.net.SignedUrlBuilder;
import im.weshine.stickers.ui.activity.MainActivity;
import im.weshine.stickers.ui.activity.PlayerActivity;
import im.weshine.stickers.ui.activity.PostActivity;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.ui.activity.image.MediaBrowseActivity;
import im.weshine.stickers.ui.activity.player.Player2Activity;
import im.weshine.stickers.ui.activity.search.SearchActivity;
import im.weshine.stickers.ui.dialog.ShareDialog;
import im.weshine.stickers.util.AppConfig;
import stubserver.StubServer;

/**
 * WebViewActivity as the app opens it (WebViewActivity.start), its page and the page's calls of
 * the JSInterface bridge. Robolectric's WebView runs no script, so each test calls the bridge as
 * the page's script would and reads what the screen sends back to the page (the last
 * "javascript:" URL the WebView loaded).
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static final String PAGE = "https://m.app.example/post/detail?id=7";

    /**
     * These three are set only by open, so each test must call open first.
     */
    private WebViewActivity activity;
    private JsWebView webView;
    private JsBridge bridge;

    @Before
    public void setUp() {
        StubServer.start();
    }

    /**
     * title may be null; the tests mostly pass null.
     */
    private void open(String url, String title) {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.start(launcher, url, title);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        // The idle runs the work the activity posted while starting, such as loading the page.
        idle();
        activity = controller.get();
        ViewGroup webContainer = activity.findViewById(R.id.web_container);
        // The WebView is the container's first child inside web_container.
        webView = ((WebViewContainer) webContainer.getChildAt(0)).getWebView();
        bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("JSInterface");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void pageLoadsWithTheCommonParams() {
        open(PAGE, "帖子");
        // The expected URL comes from the same SignedUrlBuilder. The two checks after it show the
        // loaded URL carries AppConfig's common params and the user agent ends with AppConfig's
        // agent.
        assertEquals(new SignedUrlBuilder(PAGE).buildUrl(), lastUrl());
        assertTrue(lastUrl().contains(AppConfig.getCommonParams()));
        assertTrue(webView.getSettings().getUserAgentString().endsWith(AppConfig.getUserAgent()));
        assertNotNull(bridge);
    }

    @Test
    public void textInputDialogAnswersThePage() {
        open(PAGE, null);
        // The dialog opens with the default text filled in, and OK with that text unchanged sends
        // it to the callback as a quoted string.
        bridge.showInput("{\"show\":true,\"default\":\"你好\",\"callback\":\"onInput\"}");
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("input_dialog");
        EditText field = dialog.getView().findViewById(R.id.edit_content);
        assertEquals("你好", field.getText().toString());
        dialog.getView().findViewById(R.id.btn_dialog_ok).performClick();
        idle();
        assertEquals("javascript:onInput(\"你好\")", lastUrl());
    }

    @Test
    public void navigationItemsShowInTheTitleBar() {
        open(PAGE, null);
        // Each item in the JSON array becomes a TextView in the title bar's container, and a click
        // calls its callback with no arguments.
        bridge.setNavigationItems("[{\"title\":\"编辑\",\"callback\":\"onEdit\"}]");
        LinearLayout items = activity.findViewById(R.id.view_stub);
        assertEquals(1, items.getChildCount());
        TextView item = (TextView) items.getChildAt(0);
        assertEquals("编辑", item.getText().toString());
        item.performClick();
        assertEquals("javascript:onEdit()", lastUrl());
    }

    @Test
    public void refreshReloadsThePage() {
        open(PAGE, null);
        // Loading a different URL first means the page URL only returns as the last URL if
        // refreshPage loads it again.
        webView.loadUrl("javascript:void(0)");
        bridge.refreshPage();
        assertEquals(new SignedUrlBuilder(PAGE).buildUrl(), lastUrl());
    }

    @Test
    public void loginStatusGoesBackToThePage() {
        open(PAGE, null);
        bridge.checkLoginStatus();
        // The answer goes to the fixed checkLoginStatusCallback with an islogin field.
        assertEquals("javascript:checkLoginStatusCallback({\"islogin\":false})", lastUrl());
    }

    @Test
    public void loginPanelOpensAndAnswersThePage() {
        open(PAGE, null);
        bridge.showLoginPanel();
        idle();
        DialogFragment panel = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("js_login");
        assertTrue(panel.getDialog().isShowing());
        // Cancelling the panel still answers the page, here with islogin false.
        panel.getView().findViewById(R.id.btn_dialog_cancel).performClick();
        idle();
        assertEquals("javascript:showLoginPanelCallback({\"islogin\":false})", lastUrl());
    }

    @Test
    public void postFeedOpensPostAndHandsItsAnswerToThePage() {
        open(PAGE, null);
        bridge.postFeed("{\"callback\":\"onPosted\"}");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PostActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("server_result", "{\"id\":\"p1\"}"));
        assertEquals("javascript:onPosted({\"id\":\"p1\"})", lastUrl());
    }

    @Test
    public void commentCallOpensTheCommentBar() {
        open(PAGE, null);
        // The hint of the comment bar's field is built from replytoAuthorNick: "Tom" gives
        // "回复Tom:".
        bridge.postComment("{\"callback\":\"onComment\",\"postId\":\"p1\",\"replytoCommentId\":\"c2\",\"replytoAuthorNick\":\"Tom\"}");
        EditText field = activity.findViewById(R.id.edit_content);
        assertEquals("回复Tom:", field.getHint().toString());
    }

    @Test
    public void magicDialogAnswersThePage() {
        open(PAGE, null);
        // The word "XX好" fills the name field as "好"; the edited text, not the first one, is what
        // OK sends.
        bridge.magicImage("{\"word\":\"XX好\",\"callback\":\"onMagic\"}");
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_magic");
        EditText name = dialog.getView().findViewById(R.id.edit_name);
        assertEquals("好", name.getText().toString());
        name.setText("小明好");
        dialog.getView().findViewById(R.id.btn_dialog_ok).performClick();
        assertEquals("javascript:onMagic(\"小明好\")", lastUrl());
    }

    @Test
    public void playVideoOpensThePlayer() {
        open(PAGE, null);
        // videoUrl becomes JSVideo.url and coverUrl becomes poster, passed to Player2Activity as
        // the serializable "info" extra.
        bridge.playVideo("{\"id\":\"v1\",\"videoUrl\":\"http://127.0.0.1/files/clip.mp4\",\"coverUrl\":\"http://127.0.0.1/files/1001.png\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Player2Activity.class.getName(), intent.getComponent().getClassName());
        JSVideo video = (JSVideo) intent.getSerializableExtra("info");
        assertEquals("http://127.0.0.1/files/clip.mp4", video.url);
        assertEquals("http://127.0.0.1/files/1001.png", video.poster);
    }

    @Test
    public void shareOpensTheShareDialog() {
        open(PAGE, null);
        // Only checks that the call opens a ShareDialog and shows it.
        bridge.share("{\"type\":\"web\",\"list\":[\"WeChat\",\"QQ\",\"report\"],\"callback\":\"onShare\","
                + "\"data\":{\"title\":\"标题\",\"url\":\"https://m.app.example/p/1\"}}");
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bigImageOpensTheViewer() {
        open(PAGE, null);
        // The "images_bean" extra keeps the index and the whole list, so the viewer gets both
        // items and opens at index 1.
        bridge.showBigImage("{\"id\":\"p1\",\"index\":1,\"list\":[{\"url\":\"u0\"},{\"url\":\"u1\"}]}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaBrowseActivity.class.getName(), intent.getComponent().getClassName());
        JSBigImage images = (JSBigImage) intent.getSerializableExtra("images_bean");
        assertEquals(1, images.index);
        assertEquals("u1", images.list.get(1).url);
    }

    @Test
    public void toastShowsThePagesText() {
        open(PAGE, null);
        // A type 3 call shows its content; a type 1 call with no content shows the no_network
        // string.
        bridge.toast("{\"type\":3,\"content\":\"已收藏\"}");
        idle();
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
        bridge.toast("{\"type\":1}");
        idle();
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainTabBringsBackTheMainScreenOnThatTab() {
        open(PAGE, null);
        // A web screen cannot switch the pager itself, so it starts MainActivity with the tab in
        // the "tab" extra; the -1 default would show if the extra were absent.
        bridge.switchMainTab("{\"index\":1}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("tab", -1));
    }

    @Test
    public void showWebOpensAPageOrAVideo() {
        open(PAGE, null);
        // With isVideo false the URL opens in a new WebViewActivity, its title taken from name;
        // with isVideo true it goes to PlayerActivity.
        bridge.showWeb("{\"isVideo\":false,\"name\":\"活动\",\"url\":\"https://m.app.example/act\"}");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://m.app.example/act", page.getStringExtra("url"));
        assertEquals("活动", page.getStringExtra("title"));
        bridge.showWeb("{\"isVideo\":true,\"url\":\"https://m.app.example/video/3\"}");
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://m.app.example/video/3", video.getStringExtra("url"));
    }

    @Test
    public void backWalksThePageHistory() {
        open(PAGE, null);
        ShadowWebView shadow = shadowOf(webView);
        // With two history entries the first Back steps back with one goBack and keeps the screen;
        // the second finds no earlier entry and finishes.
        shadow.pushEntryToHistory(PAGE);
        shadow.pushEntryToHistory("https://m.app.example/post/detail?id=8");
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileInputGetsThePickedImage() {
        open(PAGE, null);
        // A one-slot array lets the anonymous callback hand the value out, since it can only use
        // effectively final locals.
        final Uri[][] chosen = new Uri[1][];
        // The WebChromeClient is driven as the WebView would drive it for a file input; the
        // activity answers by starting a chooser for a result.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        }, null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/12");
        // The picked image's data Uri comes back to the page's callback as a one-element array.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen[0]);
    }

    @Test
    public void searchTitleOpensSearchAndReloadsWithTheKeywordBack() {
        open("https://m.app.example/search?q=猫", null);
        // The received title becomes the title text, and a click on it opens SearchActivity with
        // that title as the "kw" extra.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "猫");
        activity.findViewById(R.id.text_title).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals("猫", request.intent.getStringExtra("kw"));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("kw", "狗"));
        // The keyword returned by search replaces q and is URL-encoded; the reload is compared as
        // a plain URL, not one built by SignedUrlBuilder.
        assertEquals("https://m.app.example/search?q=" + Uri.encode("狗"), lastUrl());
    }
}
