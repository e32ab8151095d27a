/*
 * Drives a page's comment call through the JavaScript bridge on two screens. On the home screen's
 * favourites tab it opens a comment dialog; in WebViewActivity it fills the screen's comment bar.
 * A test types or picks, taps OK, and answer waits until the page receives the
 * javascript:onComment(...) call, then unwraps the JSON data. The fixture sets up the device
 * first, and the login is cleared after each test.
 */
package im.weshine.stickers.post;

import static im.weshine.stickers.post.PostFixture.idle;
import static im.weshine.stickers.post.PostFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.CustomGalleryBean;
import im.weshine.stickers.bridge.JsBridge;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.ui.activity.MainActivity;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.ui.adapter.HomeTabAdapter;
import im.weshine.stickers.ui.adapter.SelectedMediaAdapter;
import im.weshine.stickers.web.JsWebView;
import im.weshine.stickers.web.WebViewContainer;

/**
 * A page's comment call (the bridge's postComment on catalogue post 1, replying to its comment 1):
 * the favourites tab opens CommentInputDialog, WebViewActivity its comment bar; the comment, with
 * its images uploaded to the stand-in OSS first, is posted and the page's callback gets the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

    /**
     * The page's call: its callback name sets the javascript:onComment( prefix that answer looks
     * for, and it replies to comment 1 on post 1.
     */
    private static final String COMMENT = "{\"callback\":\"onComment\",\"postId\":\"1\",\"replytoCommentId\":\"1\",\"replytoAuthorNick\":\"小闪\"}";

    /**
     * Set by whichever route a test opens; main is set only by favouritesTabDialog.
     */
    private JsWebView webView;
    private MainActivity main;

    @After
    public void tearDown() {
        // Logging out here keeps one test's login from carrying over into the next.
        UserPrefs.logout();
    }

    @Before
    public void setUp() throws Exception {
        PostFixture.setUp();
    }

    private JsBridge bridge() {
        // The bridge object the web view exposes to its page under the name "JSInterface".
        return (JsBridge) shadowOf(webView).getJavascriptInterface("JSInterface");
    }

    /** The data of the answer the page's callback got, once it came. */
    private JsonObject answer() throws Exception {
        // The answer arrives off the main thread, so waitFor keeps idling the main looper until
        // the callback URL has been loaded.
        waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:onComment("));
        String call = shadowOf(webView).getLastLoadedUrl();
        // 21 is the length of "javascript:onComment(" (11 + 9 + 1), and the final character
        // dropped is the closing parenthesis, leaving only the JSON argument.
        JsonObject answer = new JsonParser().parse(call.substring(21, call.length() - 1)).getAsJsonObject();
        assertEquals(200, answer.getAsJsonObject("meta").get("status").getAsInt());
        return answer.getAsJsonObject("data");
    }

    /** The comment dialog the favourites tab opens for the page's call. */
    private View favouritesTabDialog() {
        // MainActivity.start is called on a throwaway launcher with tab 1, and the intent it fires
        // is used to build the real MainActivity.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity.start(launcher, 1);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Idling lets the view pager attach its tab fragments before tab 1's web container is
        // read.
        idle();
        HomeTabAdapter tabs = (HomeTabAdapter) ((android.support.v4.view.ViewPager) main.findViewById(R.id.view_pager)).getAdapter();
        ViewGroup page = tabs.getFragment(1).getView().findViewById(R.id.web_container);
        webView = ((WebViewContainer) page.getChildAt(0)).getWebView();

        bridge().postComment(COMMENT);
        // The dialog is shown through a fragment transaction, which commits only when the main
        // looper runs.
        idle();
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("post_comment_input")).getView();
    }

    @Test
    public void favouritesTabCommentsWithAnImage() throws Exception {
        PostFixture.logIn();
        File photo = PostFixture.photo("DCIM/Camera", "c.png", 1);
        View dialog = favouritesTabDialog();
        dialog.findViewById(R.id.btn_add_media).performClick();
        // The gallery must list exactly the one photo; position 0 is picked, and the dialog's
        // media list becomes visible.
        PostFixture.pickFor(main, 1, 0);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.recycle_view).getVisibility());
        ((EditText) dialog.findViewById(R.id.edit_content)).setText("好图");
        dialog.findViewById(R.id.btn_dialog_ok).performClick();

        JsonObject data = answer();
        assertEquals("1", data.get("post_id").getAsString());
        assertEquals("1", data.get("reply_to").getAsString());
        assertEquals("好图", data.get("content").getAsString());
        String image = data.getAsJsonArray("imgs").get(0).getAsJsonObject().get("url").getAsString();
        assertArrayEquals(Files.readAllBytes(photo.toPath()), PostFixture.read(image));
    }

    @Test
    public void picksAddedFromAnotherThreadChangeTheListOnTheMainThread() throws Exception {
        PostFixture.logIn();
        SelectedMediaAdapter picks = (SelectedMediaAdapter) ((RecyclerView) favouritesTabDialog().findViewById(R.id.recycle_view)).getAdapter();
        // addItems runs on a worker thread; the count stays 0 until the main looper is idled,
        // which shows the change is posted to the main thread.
        Thread worker = new Thread(() -> picks.addItems(new ArrayList<>(Collections.singletonList(new CustomGalleryBean()))));
        worker.start();
        worker.join();
        assertEquals(0, picks.getItemCount());
        idle();
        assertEquals(1, picks.getItemCount());
    }

    @Test
    public void commentBarAsksToLogInThenPostsTheText() throws Exception {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.start(launcher, "https://m.app.example/post/detail?id=1");
        FragmentActivity screen = Robolectric.buildActivity(WebViewActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        webView = ((WebViewContainer) ((ViewGroup) screen.findViewById(R.id.web_container)).getChildAt(0)).getWebView();
        bridge().postComment(COMMENT);
        ((EditText) screen.findViewById(R.id.edit_content)).setText("同意");

        // Still logged out: tapping OK opens the "webview_login" fragment and sends the page
        // nothing.
        screen.findViewById(R.id.btn_dialog_ok).performClick();
        idle();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("webview_login"));
        assertFalse(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:onComment"));

        PostFixture.logIn();
        // After logging in, the same tap posts the typed text; the bar's text field is then
        // cleared.
        screen.findViewById(R.id.btn_dialog_ok).performClick();
        JsonObject data = answer();
        assertEquals("1", data.get("reply_to").getAsString());
        assertEquals("同意", data.get("content").getAsString());
        assertEquals("", ((EditText) screen.findViewById(R.id.edit_content)).getText().toString());
    }
}
