/*
 * Exercises the home tab of MainActivity against StubServer. setUp starts the server, opens the
 * home screen through Screen.home and keeps its main RecyclerView. Section rows are found with
 * Screen.row and read with Screen.texts. Images are matched by building a Fresco controller for
 * the expected URL and comparing image requests. Taps are checked through the next activity the
 * main screen started. The counts depend on the server's data: fourteen hot words shown six at a
 * time, and four sections before the feed.
 */
package im.weshine.stickers.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import im.weshine.stickers.R;
import im.weshine.stickers.net.ApiConfig;
import im.weshine.stickers.ui.activity.MainActivity;
import im.weshine.stickers.ui.activity.imagepackage.EmojiDetailActivity;
import im.weshine.stickers.ui.activity.imagepackage.ImagePackageActivity;
import im.weshine.stickers.ui.activity.search.SearchActivity;
import stubserver.StubServer;

/** The home tab of the main screen: what it loads from the server and where its taps lead. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    /**
     * The first six hot words the server returns, in order; also what a full cycle of changes
     * comes back to.
     */
    private static final List<String> FIRST_WORDS = Arrays.asList("开心", "哈哈", "猫咪", "加油", "晚安", "早安");

    private String server;
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() {
        server = StubServer.start();
        main = Screen.home();
        list = main.findViewById(R.id.rvList);
    }

    private static boolean shows(SimpleDraweeView view, String url) {
        // Equal image requests mean the view is loading that URL, whichever page of a list it sits
        // on.
        return ((PipelineDraweeController) Fresco.newDraweeControllerBuilder().setUri(Uri.parse(url)).build())
                .isSameImageRequest(view.getController());
    }

    private List<String> hotWords() {
        return Screen.texts(Screen.row(list, R.id.recycle_view_hot), R.id.text_content);
    }

    private Intent next(Class<?> screen) {
        // Each call consumes one started intent; if nothing was started, the class-name check
        // fails.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void homeTabShowsHotWordsSmallAppsPackagesAndFeedFromTheServer() {
        assertEquals(FIRST_WORDS, hotWords());
        // The search box hint is the first hot word.
        assertEquals("开心", ((TextView) main.findViewById(R.id.btn_search)).getHint().toString());
        View apps = Screen.row(list, R.id.vContainer);
        assertEquals(Arrays.asList("斗图小程序", "表情制作"), Screen.texts(apps, R.id.tvName));
        // The small app's icon comes from the server's files path.
        assertTrue(shows(apps.findViewById(R.id.ivIcon), server + "/files/app1.png"));
        assertEquals(Arrays.asList("开心表情", "加油打气", "早晚问候", "猫咪日常"),
                Screen.texts(Screen.row(list, R.id.recycle_view_gif), R.id.text_title));
        assertTrue(shows(Screen.scrollTo(list, R.id.ivImage).findViewById(R.id.ivImage), server + "/files/1001.gif"));
    }

    @Test
    public void changeShowsTheNextSixHotWordsThenWrapsAround() {
        main.findViewById(R.id.tvChange).performClick();
        Screen.idle(100);
        // The second page is hot words 7 to 12.
        assertEquals(Arrays.asList("谢谢", "生气", "爱你", "无语", "点赞", "委屈"), hotWords());

        Screen.pauseBeforeTappingAgain();
        main.findViewById(R.id.tvChange).performClick();
        Screen.idle(100);
        // The last two of the fourteen words, and one blank cell to fill their row of three.
        assertEquals(Arrays.asList("再见", "收到", ""), hotWords());

        Screen.pauseBeforeTappingAgain();
        main.findViewById(R.id.tvChange).performClick();
        Screen.idle(100);
        // Fourteen words page as 6, 6 and 2, so a third change returns to the first six.
        assertEquals(FIRST_WORDS, hotWords());
    }

    @Test
    public void pullingDownReloadsTheHomeTab() throws Exception {
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefresh);
        Screen.pullDown(swipe);
        // The spinner must be on right after the pull, before any reload completes.
        assertTrue(swipe.isRefreshing());
        Screen.spinnerSettles(swipe);
        Screen.waitFor("the reloaded page", () -> !swipe.isRefreshing());
        assertEquals(FIRST_WORDS, hotWords());
        // Ten items, four sections plus six feed items, as at first load, so the reload replaced
        // the list rather than appending to it.
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void reloadingOfflineLeavesNoErrorUndelivered() throws Exception {
        // Undelivered errors go to RxJava's global handler, which on a device ends the app.
        List<Throwable> undelivered = new CopyOnWriteArrayList<>();
        // Errors are collected instead of going to the default handler. finally restores the
        // default so later tests are unaffected.
        RxJavaPlugins.setErrorHandler(undelivered::add);
        try {
            // Points the API at an address the reload is expected to fail on.
            ApiConfig.setServer("http://127.0.0.1:1");
            SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefresh);
            Screen.pullDown(swipe);
            Screen.spinnerSettles(swipe);
            Screen.waitFor("the failed reload", () -> !swipe.isRefreshing());
            // Gives a late error a moment to reach the handler after the spinner stops.
            Thread.sleep(300);
            assertEquals(Collections.emptyList(), undelivered);
        } finally {
            // Reset in finally so the server override never outlives this test.
            ApiConfig.setServer(null);
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    @Test
    public void scrollingToTheEndLoadsMoreFeed() {
        // Four sections and the feed's first page (the server's pages hold six).
        assertEquals(10, list.getAdapter().getItemCount());
        // Twenty scrolls of 300 pixels, each followed by idle time, reach the end of the first
        // page and start loading the next.
        for (int i = 0; i < 20; i++) {
            list.scrollBy(0, 300);
            Screen.idle(50);
        }
        // The next page brings the count from 10 to 12; item 11 is then brought on screen to check
        // its image.
        Screen.waitFor("the next page", () -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(11);
        Screen.idle(100);
        View last = list.getLayoutManager().findViewByPosition(11);
        assertTrue(shows(last.findViewById(R.id.ivImage), server + "/files/1008.gif"));
    }

    @Test
    public void tappingAHotWordSearchesForIt() {
        ((RecyclerView) main.findViewById(R.id.recycle_view_hot)).getChildAt(1).performClick();
        // Child 1 of the hot-word row is the second word, passed as the search keyword.
        assertEquals("哈哈", next(SearchActivity.class).getStringExtra("kw"));
    }

    @Test
    public void tappingTheSearchBoxOpensSearch() {
        main.findViewById(R.id.btn_search).performClick();
        // The search box opens search with no keyword extra.
        assertNull(next(SearchActivity.class).getStringExtra("kw"));
    }

    @Test
    public void tappingAnEmojiPackageOpensIt() {
        ((RecyclerView) main.findViewById(R.id.recycle_view_gif)).getChildAt(1).performClick();
        Intent intent = next(ImagePackageActivity.class);
        // The second package passes its id and name to the package screen.
        assertEquals("102", intent.getStringExtra("package_id"));
        assertEquals("加油打气", intent.getStringExtra("package_name"));
    }

    @Test
    public void tappingAFeedItemOpensItsDetail() {
        Screen.scrollTo(list, R.id.ivImage).performClick();
        // The first feed item opens the detail screen with a one-id list.
        assertEquals(Collections.singletonList("1001"),
                next(EmojiDetailActivity.class).getStringArrayListExtra(EmojiDetailActivity.Companion.getIdsKey()));
    }

    @Test
    public void tappingASmallAppAsksForWeChatWhichIsMissing() {
        ((android.view.ViewGroup) main.findViewById(R.id.vContainer)).getChildAt(0).performClick();
        // Small apps need WeChat, which no test here installs, so tapping one shows the install
        // toast.
        assertEquals("请安装最新版微信", ShadowToast.getTextOfLatestToast());
    }
}
