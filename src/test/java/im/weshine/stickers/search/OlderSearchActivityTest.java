/*
 * Tests the older SearchActivity under Robolectric against StubServer. Each test starts the screen
 * with start or startWithKeyword from a bare launcher activity and builds it from the intent that
 * activity recorded. open then waits for the hot words to load before acting. The tests cover
 * hot-word paging, the history control, keyboard search handing off to WebViewActivity, a hot word
 * returned to a caller, and suggestions that appear only after login. Prefs and the server setting
 * are reset after each test so history and login do not carry over.
 */
package im.weshine.stickers.search;

import static im.weshine.stickers.search.SearchActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import im.weshine.stickers.R;
import im.weshine.stickers.account.Accounts;
import im.weshine.stickers.bean.SearchHot;
import im.weshine.stickers.net.ApiConfig;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.ui.activity.SearchActivity;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.ui.adapter.search.HotSearchAdapter;
import im.weshine.stickers.util.AppConfig;
import stubserver.StubServer;

/** The older search screen (ui/activity/SearchActivity.java), started directly, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OlderSearchActivityTest {

    /**
     * Bare activity used only to start SearchActivity, so that its shadow records the intent to
     * replay.
     */
    private Activity launcher;
    private ActivityController<SearchActivity> controller;
    private SearchActivity search;

    @Before
    public void setUp() {
        StubServer.start();
        // Puts the hot-word paging back at its start, so the first page shown is the nine words
        // asserted below.
        AppConfig.hotWordsOffset = 0;
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Clears the server override, the saved history and the login; all three live outside the
        // activity and would reach the next test.
        ApiConfig.setServer(null);
        UserPrefs.setSearchHistory(null, 10);
        UserPrefs.logout();
    }

    /**
     * setup takes the activity to resumed; the hot words load asynchronously, so nothing is
     * clicked or checked until the grid has text.
     */
    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        search = controller.get();
        waitFor(() -> !texts(R.id.recycle_view_hot).isEmpty());
    }

    /**
     * Uses SearchActivityTest.texts, which skips empty text views, so blank cells never show up in
     * the returned list.
     */
    private List<String> texts(int list) {
        return SearchActivityTest.texts(search.findViewById(list), R.id.text_content);
    }

    private EditText edit() {
        return search.findViewById(R.id.edit_search);
    }

    private TextView historyControl() {
        return search.findViewById(R.id.btn_history_control);
    }

    @Test
    public void hotWordsShowAndChangeBringsTheirNextPage() throws Exception {
        SearchActivity.start(launcher);
        open(shadowOf(launcher).getNextStartedActivity());
        assertEquals(Arrays.asList("开心", "哈哈", "猫咪", "加油", "晚安", "早安", "谢谢", "生气", "爱你"),
                texts(R.id.recycle_view_hot));
        // The hint is the first three hot words joined with "、".
        assertEquals("开心、哈哈、猫咪", edit().getHint().toString());
        View change = search.findViewById(R.id.btn_refresh);
        assertTrue(change.isShown());
        // The refresh control loads the next page of hot words; here that page holds five words
        // instead of nine.
        change.performClick();
        waitFor(() -> texts(R.id.recycle_view_hot).equals(Arrays.asList("无语", "点赞", "委屈", "再见", "收到")));
    }

    @Test
    public void fewerHotWordsLeaveTheirBlankCellsBlank() throws Exception {
        SearchActivity.start(launcher);
        open(shadowOf(launcher).getNextStartedActivity());
        RecyclerView hot = search.findViewById(R.id.recycle_view_hot);
        List<SearchHot> four = new ArrayList<>();
        for (String word : Arrays.asList("无语", "点赞", "委屈", "再见")) {
            SearchHot h = new SearchHot();
            h.name = word;
            four.add(h);
        }
        ((HotSearchAdapter) hot.getAdapter()).setHotWords(four);
        waitFor(() -> hot.getChildCount() == 6);
        assertEquals(Arrays.asList("无语", "点赞", "委屈", "再见"), texts(R.id.recycle_view_hot));
    }

    @Test
    public void historyControlExpandsThenClears() throws Exception {
        // Four saved entries, of which only the first three show until the control is clicked.
        UserPrefs.setSearchHistory(Arrays.asList("开心", "哈哈", "猫咪", "早安"), 10);
        SearchActivity.start(launcher);
        open(shadowOf(launcher).getNextStartedActivity());
        assertEquals(Arrays.asList("开心", "哈哈", "猫咪"), texts(R.id.recycle_view_history));
        assertTrue(historyControl().isShown());
        assertEquals("显示所有搜索记录", historyControl().getText().toString());
        historyControl().performClick();
        waitFor(() -> texts(R.id.recycle_view_history).size() == 4);
        assertEquals("清空搜索记录", historyControl().getText().toString());
        // The same control, now carrying the clear label, empties the history and hides its button
        // row.
        historyControl().performClick();
        waitFor(() -> texts(R.id.recycle_view_history).isEmpty());
        assertEquals(View.GONE, search.findViewById(R.id.vSearchHistoryBtn).getVisibility());
    }

    @Test
    public void keyboardSearchOpensTheResultsPageAndKeepsTheKeyword() throws Exception {
        SearchActivity.start(launcher);
        open(shadowOf(launcher).getNextStartedActivity());
        // The history button row is hidden when no history is saved.
        assertEquals(View.GONE, search.findViewById(R.id.vSearchHistoryBtn).getVisibility());
        edit().setText("早安");
        // The keyboard's search key opens WebViewActivity with the keyword URL-encoded in q and
        // finishes this screen.
        edit().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent page = shadowOf(search).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://m.app.example/search?q=" + Uri.encode("早安"), page.getStringExtra("url"));
        assertTrue(search.isFinishing());
        // The activity is taken through pause, stop and destroy before the history is read, to
        // check that the keyword is kept in prefs after the screen is gone.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("早安"), UserPrefs.getSearchHistory(10));
    }

    @Test
    public void openedWithAKeywordAHotWordGoesBackToTheCaller() throws Exception {
        // Started for a result with a keyword, the screen does not search a tapped hot word. It
        // returns that word: the second cell, "哈哈", comes back in the "kw" extra with RESULT_OK.
        SearchActivity.startWithKeyword(launcher, "猫", 7);
        open(shadowOf(launcher).getNextStartedActivityForResult().intent);
        ((RecyclerView) search.findViewById(R.id.recycle_view_hot)).getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals("哈哈", shadowOf(search).getResultIntent().getStringExtra("kw"));
        assertTrue(search.isFinishing());
    }

    @Test
    public void typingSuggestsOnlyOnceLoggedIn() throws Exception {
        SearchActivity.start(launcher);
        open(shadowOf(launcher).getNextStartedActivity());
        edit().setText("猫");
        // Gives a suggestion request time to run and drains the looper; without a login the tips
        // list stays hidden.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, search.findViewById(R.id.recycle_view_tips).getVisibility());
        // After login, the next change to the text fetches suggestions, and the hot-word and
        // history container is hidden while they show.
        Accounts.logIn("13800000019");
        edit().setText("猫咪");
        waitFor(() -> search.findViewById(R.id.recycle_view_tips).getVisibility() == View.VISIBLE
                && texts(R.id.recycle_view_tips).contains("猫咪"));
        assertEquals(View.GONE, search.findViewById(R.id.hot_his_container).getVisibility());
    }
}
