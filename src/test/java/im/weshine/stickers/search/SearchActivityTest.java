/*
 * Tests the newer search.SearchActivity under Robolectric against StubServer, opened the way the
 * app opens it. The three routes are the home tab's search button in MainActivity, a hot word of
 * the home tab, and a start for a result from WebViewActivity. Each route reads the intent its
 * caller started from the caller's shadow and builds SearchActivity from it, and start waits for
 * the hot-word row to fill. Requests finish off the main thread, so waitFor drains the main looper
 * and polls a condition instead of asserting at once. Wi-Fi is set before each test and the server
 * override is cleared after it.
 */
package im.weshine.stickers.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.search.EmojiPackage;
import im.weshine.stickers.bean.search.HotImg;
import im.weshine.stickers.bean.search.Image;
import im.weshine.stickers.bean.search.KeywordResult;
import im.weshine.stickers.bean.search.NoResult;
import im.weshine.stickers.net.ApiConfig;
import im.weshine.stickers.start.Screen;
import im.weshine.stickers.ui.activity.MainActivity;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.ui.activity.imagepackage.EmojiDetailActivity;
import im.weshine.stickers.ui.activity.imagepackage.ImagePackageActivity;
import im.weshine.stickers.ui.activity.search.SearchActivity;
import im.weshine.stickers.ui.activity.searchresult.Label;
import im.weshine.stickers.ui.adapter.HomeTabAdapter;
import im.weshine.stickers.ui.adapter.ItemListAdapter;
import im.weshine.stickers.web.WebViewContainer;
import stubserver.StubServer;

/**
 * The search screen (search.SearchActivity) as the app opens it: from the home tab's search box,
 * from a hot word of the home tab, and for a result from the web search page; against the
 * stand-in server. The device is on Wi-Fi (suggestions are asked only with a known network type).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Kept so that the intent MainActivity starts can be read from its shadow.
     */
    private MainActivity main;
    private SearchActivity search;

    @Before
    public void setUp() {
        // A known network type is needed before any test; noNetworkViewAndItsRetry later removes
        // it with network(-1).
        StubServer.start();
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        ApiConfig.setServer(null);
    }

    /**
     * A negative type installs no active network, so the connectivity service reports none. Any
     * other value installs a connected NetworkInfo of that type, e.g. TYPE_WIFI.
     */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Polls up to 500 times, 20 ms apart, about ten seconds in all. The main looper is drained
     * before each check so callbacks posted by background requests have run. It throws "timed out"
     * if the condition never holds, and it is package-private so OlderSearchActivityTest shares
     * it.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Starts MainActivity on tab 0 from a bare launcher and returns the view of the pager's first
     * fragment. The looper is drained first so the fragment's view exists when it is read.
     */
    private View homeTab() throws Exception {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity.start(launcher, 0);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.view_pager);
        return ((HomeTabAdapter) pager.getAdapter()).getFragment(0).getView();
    }

    /**
     * The hot words arrive asynchronously, so tests act only once the row has words.
     */
    private void start(Intent intent) throws Exception {
        search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        waitFor(() -> !hotWords().isEmpty());
    }

    /** The home tab's search box. */
    private void openFromHomeTab() throws Exception {
        homeTab().findViewById(R.id.btn_search).performClick();
        start(shadowOf(main).getNextStartedActivity());
    }

    private EditText edit() {
        return search.findViewById(R.id.edit_search);
    }

    private RecyclerView list(int id) {
        return search.findViewById(id);
    }

    /**
     * Reads the given text view in each child currently laid out, skipping empty ones. Blank
     * placeholder cells are therefore not counted, and items not laid out are not seen.
     */
    static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t.length() > 0) out.add(t.getText().toString());
        }
        return out;
    }

    /** The words of the hot-word row (the grid inside the row). */
    private List<String> hotWords() {
        // The hot-word list holds a single row whose nested grid, under the same id, holds the
        // words; an empty outer list yields an empty list instead of failing.
        RecyclerView row = list(R.id.recycle_view_hot);
        return row.getChildCount() == 0 ? new ArrayList<>()
                : texts(row.getChildAt(0).findViewById(R.id.recycle_view_hot), R.id.text_content);
    }

    private List<Object> results() {
        // Reads the adapter's items rather than the views, so items not yet laid out are included.
        return ((ItemListAdapter) list(R.id.rvSearchResult).getAdapter()).getItems();
    }

    private <T> List<T> results(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Object o : results()) {
            if (type.isInstance(o)) out.add(type.cast(o));
        }
        return out;
    }

    /**
     * findViewHolderForAdapterPosition returns null for an unbound position, so callers pass only
     * positions on screen.
     */
    private View resultRow(int position) {
        return list(R.id.rvSearchResult).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Top margin of the vContainer inside a result row, the spacing checked between package rows.
     */
    private int topMargin(int position) {
        return ((ViewGroup.MarginLayoutParams) resultRow(position).findViewById(R.id.vContainer).getLayoutParams()).topMargin;
    }

    private List<String> imageIds() {
        List<String> ids = new ArrayList<>();
        for (Image i : results(Image.class)) ids.add(i.getId());
        return ids;
    }

    /** Types the text and presses the keyboard's search key. */
    private void searchKeyboard(String text) {
        edit().setText(text);
        edit().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Waits until the result list is visible, its adapter has items and at least one row is laid
     * out, then checks that the field holds the keyword searched.
     */
    private void waitForResults(String keyword) throws Exception {
        waitFor(() -> list(R.id.rvSearchResult).getVisibility() == View.VISIBLE && !results().isEmpty()
                && list(R.id.rvSearchResult).getChildCount() > 0);
        assertEquals(keyword, edit().getText().toString());
    }

    // ---- tests -------------------------------------------------------------------------------

    @Test
    public void typingShowsSuggestionsFromTheServer() throws Exception {
        openFromHomeTab();
        // One character is enough to ask for suggestions; StubServer answers with two.
        edit().setText("开");
        RecyclerView tips = list(R.id.recycle_view_tips);
        waitFor(() -> tips.getChildCount() > 0);
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.hot_his_container).getVisibility());
        assertEquals(Arrays.asList("开心表情", "开心"), texts(tips, R.id.text_content));
    }

    @Test
    public void tappingASuggestionSearchesIt() throws Exception {
        openFromHomeTab();
        edit().setText("加");
        RecyclerView tips = list(R.id.recycle_view_tips);
        waitFor(() -> tips.getChildCount() == 2);
        // Clicking the second suggestion's text searches that word and puts it in the field.
        tips.getChildAt(1).findViewById(R.id.text_content).performClick();
        waitForResults("加油");
        assertEquals("加油打气", results(EmojiPackage.class).get(0).getName());
    }

    @Test
    public void suggestionsAfterAFailedAskAreSearchedThemselves() throws Exception {
        openFromHomeTab();
        RecyclerView tips = list(R.id.recycle_view_tips);
        // The server out of reach: the "search directly" and "make a picture" rows for "开".
        ApiConfig.setServer("http://127.0.0.1:1");
        edit().setText("开");
        waitFor(() -> tips.getChildCount() == 2);
        ApiConfig.setServer(null);
        edit().setText("开心");
        waitFor(() -> texts(tips, R.id.text_content).equals(Arrays.asList("开心表情", "开心")));
        // Rows built from the server's answer have no title view, unlike the local rows, so the
        // failed state has been replaced.
        assertNull(tips.getChildAt(0).findViewById(R.id.text_title));
        tips.getChildAt(0).findViewById(R.id.text_content).performClick();
        waitForResults("开心表情");
    }

    @Test
    public void keyboardSearchesTheTextOrTheLastKeywordOrTheHintWord() throws Exception {
        openFromHomeTab();
        String hint = edit().getHint().toString();
        assertEquals(String.join("、", hotWords().subList(0, 3)), hint);
        // With empty text, the first hot word is searched.
        searchKeyboard("");
        waitForResults(hotWords().get(0));
        searchKeyboard("晚安");
        waitForResults("晚安");
        // After a search, clearing the field and searching empty text repeats the last keyword
        // instead of the hint's first word.
        search.findViewById(R.id.btn_remove_content).performClick();
        assertEquals("", edit().getText().toString());
        searchKeyboard("");
        waitForResults("晚安");
        // Blank text is refused: the field is cleared and nothing is searched.
        searchKeyboard("   ");
        // The refusal is shown as a toast.
        assertEquals("搜索关键字不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("", edit().getText().toString());
    }

    @Test
    public void resultsShowPackagesHotImagesKeywordGroupsAndRecentImages() throws Exception {
        openFromHomeTab();
        searchKeyboard("开心");
        waitForResults("开心");
        List<Object> items = results();
        // For this keyword the order is a package, the hot-image row, the "最近更新" label, then
        // single images.
        assertTrue(items.get(0) instanceof EmojiPackage);
        assertTrue(items.get(1) instanceof HotImg);
        assertEquals(new Label("最近更新", R.drawable.ic_new), items.get(2));
        assertTrue(items.get(3) instanceof Image);
        assertEquals("开心表情表情包(4张)", ((TextView) resultRow(0).findViewById(R.id.tvPackateName)).getText().toString());
        assertEquals("最热推荐", ((TextView) resultRow(1).findViewById(R.id.tvLabel)).getText().toString());
        assertEquals(3, ((RecyclerView) resultRow(1).findViewById(R.id.rvHotImage)).getAdapter().getItemCount());
        GridLayoutManager grid = (GridLayoutManager) list(R.id.rvSearchResult).getLayoutManager();
        // In the three-column grid, full-width rows such as the package span all 3 columns, while
        // an image spans 1.
        assertEquals(3, grid.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(3));

        // A package found by its name with no image of the keyword: related keyword groups.
        searchKeyboard("问候");
        // Waits for the keyword groups: for this search they take the place of recent images, so
        // no Image item appears.
        waitFor(() -> !results(KeywordResult.class).isEmpty());
        assertEquals("早晚问候", results(EmojiPackage.class).get(0).getName());
        assertEquals(new Label("相关表情", R.drawable.ic_related), results().get(1));
        assertTrue(results(Image.class).isEmpty());
        assertEquals(results(KeywordResult.class).get(0).getName(),
                ((TextView) resultRow(2).findViewById(R.id.tvKeyword)).getText().toString());
    }

    @Test
    public void onlyTheFirstPackageOfARunIsSpacedFromTheRowAbove() throws Exception {
        openFromHomeTab();
        searchKeyboard("开心加油");
        waitForResults("开心加油");
        RecyclerView rv = list(R.id.rvSearchResult);
        // The first package scrolled out: the next search binds its row to the second package.
        rv.scrollBy(0, resultRow(0).getHeight() + 1);
        searchKeyboard("早安猫咪");
        waitFor(() -> "早晚问候".equals(results(EmojiPackage.class).get(0).getName())
                && rv.findViewHolderForAdapterPosition(1) != null);
        // Position 0 gets the gridSpacing top margin and position 1 gets none, even though the
        // rows were bound after scrolling. The margin follows the position, not the row the view
        // showed before.
        assertEquals(search.getResources().getDimensionPixelOffset(R.dimen.gridSpacing), topMargin(0));
        assertEquals(0, topMargin(1));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPage() throws Exception {
        openFromHomeTab();
        // First a result with nothing to page: it must not keep later results from paging.
        searchKeyboard("问候");
        waitForResults("问候");
        searchKeyboard("开心");
        waitForResults("开心");
        RecyclerView rv = list(R.id.rvSearchResult);
        // Reaching the last item loads the next page, which is appended to the images.
        rv.scrollToPosition(results().size() - 1);
        // The list block pages two images at a time, most recent first.
        waitFor(() -> imageIds().size() == 3);
        // Once three images are there, a short pause and a drain give any further page time to
        // arrive before the exact list is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Ids in descending order, the most recent image first.
        assertEquals(Arrays.asList("1008", "1005", "1001"), imageIds());
    }

    @Test
    public void noResultShowsItsRowAndTextImage() throws Exception {
        openFromHomeTab();
        // A keyword for which the server has no result.
        edit().setText("zzz");
        RecyclerView tips = list(R.id.recycle_view_tips);
        // No suggestion: a "search directly" row and a "make a picture" row for the typed text.
        waitFor(() -> tips.getChildCount() == 2);
        assertEquals("直接搜索", ((TextView) tips.getChildAt(0).findViewById(R.id.text_title)).getText().toString());
        tips.getChildAt(0).performClick();
        waitForResults("zzz");
        assertTrue(results().get(0) instanceof NoResult);
        // The text image arrives after the result row, so it is waited for on its own.
        waitFor(() -> ((NoResult) results().get(0)).getTextImage() != null);
        String img = ((NoResult) results().get(0)).getTextImage().getImg();
        // StubServer.start returns the server's base URL, so the image URL is checked to come from
        // that server.
        assertTrue(img, img.startsWith(StubServer.start()));
        waitFor(() -> ((SimpleDraweeView) resultRow(0).findViewById(R.id.vspt)).getController() != null);
        // The row holds its own controller instance, so a controller built for the same URI is
        // compared by image request rather than by identity.
        PipelineDraweeController expected = (PipelineDraweeController) Fresco.newDraweeControllerBuilder().setUri(img).build();
        assertTrue(expected.isSameImageRequest(((SimpleDraweeView) resultRow(0).findViewById(R.id.vspt)).getController()));
        // A search with no result still lists keyword groups.
        assertFalse(results(KeywordResult.class).isEmpty());
    }

    @Test
    public void historyRecordsEachSearchExpandsAndClears() throws Exception {
        openFromHomeTab();
        // Each search is awaited before the next, so all four are recorded in order.
        for (String word : new String[]{"早安", "晚安", "再见", "谢谢"}) {
            searchKeyboard(word);
            waitForResults(word);
        }
        // Clearing the field brings back the history and hot words.
        search.findViewById(R.id.btn_remove_content).performClick();
        RecyclerView history = list(R.id.recycle_view_history);
        TextView control = search.findViewById(R.id.btn_history_control);
        waitFor(() -> history.getChildCount() == 3);
        // Newest first, and only three entries until the list is expanded.
        assertEquals(Arrays.asList("谢谢", "再见", "晚安"), texts(history, R.id.text_content));
        assertEquals("显示所有搜索记录", control.getText().toString());
        // The first click expands to all entries, with the oldest last; the second click clears
        // the history and hides the button row.
        search.findViewById(R.id.vSearchHistoryBtn).performClick();
        waitFor(() -> history.getChildCount() >= 4);
        assertEquals("早安", texts(history, R.id.text_content).get(3));
        assertEquals("清空搜索记录", control.getText().toString());
        search.findViewById(R.id.vSearchHistoryBtn).performClick();
        waitFor(() -> history.getChildCount() == 0);
        assertEquals(View.GONE, search.findViewById(R.id.vSearchHistoryBtn).getVisibility());
    }

    @Test
    public void hotWordsLoadAndChangeCyclesThroughThem() throws Exception {
        openFromHomeTab();
        List<String> first = hotWords();
        View row = list(R.id.recycle_view_hot).getChildAt(0);
        // tvChange loads the next set of hot words. The two sets hold 14 words in all, and the
        // next click brings back the first set.
        row.findViewById(R.id.tvChange).performClick();
        waitFor(() -> !hotWords().equals(first));
        List<String> second = hotWords();
        assertEquals(14, first.size() + second.size());
        Screen.pauseBeforeTappingAgain();
        list(R.id.recycle_view_hot).getChildAt(0).findViewById(R.id.tvChange).performClick();
        waitFor(() -> hotWords().equals(first));
        // A hot word searches itself.
        RecyclerView grid = list(R.id.recycle_view_hot).getChildAt(0).findViewById(R.id.recycle_view_hot);
        grid.getChildAt(0).performClick();
        waitForResults(first.get(0));
    }

    @Test
    public void packageOpensImagePackageAndImageOpensEmojiDetail() throws Exception {
        openFromHomeTab();
        searchKeyboard("开心");
        waitForResults("开心");
        resultRow(0).performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(ImagePackageActivity.class.getName(), opened.getComponent().getClassName());
        // A package row opens ImagePackageActivity with its id as a string extra; an image row
        // opens EmojiDetailActivity with a list holding only that image's id.
        assertEquals("101", opened.getStringExtra("package_id"));
        resultRow(3).performClick();
        opened = shadowOf(search).getNextStartedActivity();
        assertEquals(EmojiDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Arrays.asList(((Image) results().get(3)).getId()), opened.getStringArrayListExtra("ids"));
    }

    @Test
    public void noNetworkViewAndItsRetry() throws Exception {
        openFromHomeTab();
        View noNet = search.findViewById(R.id.vNoNet);
        // With no active network and no reachable server, the search shows the no-network view.
        network(-1);
        ApiConfig.setServer("http://127.0.0.1:1");
        searchKeyboard("点赞");
        waitFor(() -> noNet.getVisibility() == View.VISIBLE);
        network(ConnectivityManager.TYPE_WIFI);
        ApiConfig.setServer(null);
        // Both are restored before the retry; the view hides as soon as retry is clicked, before
        // results arrive.
        search.findViewById(R.id.tvRefresh).performClick();
        assertEquals(View.GONE, noNet.getVisibility());
        waitForResults("点赞");
        assertEquals("加油打气", results(EmojiPackage.class).get(0).getName());
    }

    @Test
    public void fromAHotWordOfTheHomeTabTheKeywordIsSearched() throws Exception {
        View home = homeTab();
        RecyclerView feed = home.findViewById(R.id.rvList);
        // The feed's first row holds the hot words once the home tab has loaded.
        waitFor(() -> feed.getChildCount() > 0 && feed.getChildAt(0).findViewById(R.id.recycle_view_hot) != null);
        RecyclerView words = feed.getChildAt(0).findViewById(R.id.recycle_view_hot);
        String word = ((TextView) words.getChildAt(1).findViewById(R.id.text_content)).getText().toString();
        words.getChildAt(1).performClick();
        // The screen started from a home-tab hot word searches that word at once and shows the
        // results.
        start(shadowOf(main).getNextStartedActivity());
        waitForResults(word);
        assertEquals(View.VISIBLE, list(R.id.rvSearchResult).getVisibility());
    }

    @Test
    public void fromTheWebSearchPageTheKeywordComesBack() throws Exception {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.start(launcher, "https://m.app.example/search?q=猫咪", "猫咪");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = web.findViewById(R.id.web_container);
        WebView page = ((WebViewContainer) container.getChildAt(0)).getWebView();
        // The page title is delivered through the page's WebChromeClient before the title is
        // tapped.
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "猫咪");
        web.findViewById(R.id.text_title).performClick();
        // Tapping the title starts SearchActivity for a result; the request code is checked as
        // given.
        ShadowActivity.IntentForResult request = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(45653, request.requestCode);
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, request.intent);
        // The calling activity is set before setup so the search screen sees its caller while it
        // is created.
        shadowOf(controller.get()).setCallingActivity(web.getComponentName());
        search = controller.setup().get();
        // The page's keyword is put in the field to edit, with its suggestions, not searched.
        waitFor(() -> list(R.id.recycle_view_tips).getChildCount() > 0);
        assertEquals("猫咪", edit().getText().toString());
        assertEquals(View.GONE, list(R.id.rvSearchResult).getVisibility());
        // Started this way, a keyboard search finishes the screen with RESULT_OK instead of
        // showing results.
        searchKeyboard("早安");
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // Handing the result back to the web activity makes its page load the search URL for the
        // new keyword, encoded in q.
        shadowOf(web).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertEquals("https://m.app.example/search?q=" + Uri.encode("早安"), shadowOf(page).getLastLoadedUrl());
    }
}
