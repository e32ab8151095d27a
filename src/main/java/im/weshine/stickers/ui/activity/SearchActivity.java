/*
 * Runs the sticker search screen: a search box with live suggestions, a history list and a paged
 * three-by-three grid of hot words. Views are bound first, then adapters are built and the first
 * hot-word page is requested, then listeners are attached, because each step uses what the one
 * before it created. Typing sends a suggestion request whose reply swaps the history and hot panel
 * for the suggestion list, and clearing the box brings the panel back. Submitting the box or
 * picking a suggestion, history entry or hot word calls search(), which records history and
 * analytics, either opens the results web page or returns the keyword to the caller, and then
 * closes the screen. The hot-word page position is written back to AppConfig on destroy, so the
 * next instance resumes from it.
 */
package im.weshine.stickers.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.R;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.bean.SearchHot;
import im.weshine.stickers.bean.SearchSugg;
import im.weshine.stickers.task.UiTask;
import im.weshine.stickers.net.HttpRequest;
import im.weshine.stickers.network.ApiUrls;
import im.weshine.stickers.net.SignedUrlBuilder;
import im.weshine.stickers.util.AppConfig;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;
import im.weshine.stickers.util.UserManager;
import im.weshine.stickers.ui.adapter.search.SearchHistoryAdapter;
import im.weshine.stickers.ui.adapter.search.HotSearchAdapter;
import im.weshine.stickers.ui.adapter.search.SearchSuggAdapter;
import im.weshine.stickers.ui.custom.listView.RecyclerViewInScroll;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Network callbacks run off the main thread, so every view update they make is posted through
 * ThreadUtils.runOnMainThread.
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerViewInScroll historyRecycler, hotRecycler;
    private RecyclerView tipsRecycler;
    private RelativeLayout headContainer;
    private SearchHistoryAdapter historyAdapter;
    private EditText searchEdit;
    private InputMethodManager inputMethodManager;
    private SearchSuggAdapter tipsAdapter;
    private LinearLayoutManager tipsLayoutManager;
    /**
     * Text of the most recent suggestion reply or failure; the editor action searches it when the
     * box is empty, and it stays null until a suggestion request finishes.
     */
    private String lastKeyword = null;
    private HotSearchAdapter hotAdapter;
    private View hotHistoryContainer, refreshButton, goGifButton;
    /**
     * At most one suggestion request is kept; each new keystroke cancels the previous one before
     * starting its own.
     */
    private HttpRequest<ArrayList<SearchSugg>> suggestRequest;
    /**
     * Created on the first hot-word load and then reused, with only its URL changed, for each
     * refresh.
     */
    private HttpRequest<List<SearchHot>> hotWordsRequest;
    // Hot words page, kept across activity instances as AppConfig's hot-word offset
    private int pageIndex = AppConfig.hotWordsOffset / 9;

    private ImageView removeButton;
    private TextView historyControlButton;
    private TextView cancelButton;
    /**
     * Non-null only when started with a "kw" extra; it switches search() from opening results to
     * returning the keyword as the activity result.
     */
    private String initialKeyword;

    public static void start(Context ctx) {
        Intent intent = new Intent(ctx, SearchActivity.class);
        ctx.startActivity(intent);
    }

    /**
     * When the context is an Activity, the chosen keyword comes back through onActivityResult
     * under extra "kw" with RESULT_OK; from any other context there is no result to receive. A
     * non-blank keyword is also pre-filled in the box.
     */
    public static void startWithKeyword(Context context, String keyword, int requestCode) {
        Intent intent = new Intent(context, SearchActivity.class).putExtra("kw", keyword);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Order matters: setupRecyclerViews needs the bound views, and setupListeners attaches to
        // the adapters that setupRecyclerViews creates.
        bindViews();
        setupRecyclerViews();
        setupListeners();
    }

    private void bindViews() {
        headContainer = findViewById(R.id.head_container);
        cancelButton = findViewById(R.id.btn_cancel);
        removeButton = findViewById(R.id.btn_remove_content);
        searchEdit = findViewById(R.id.edit_search);
        historyRecycler = findViewById(R.id.recycle_view_history);
        hotRecycler = findViewById(R.id.recycle_view_hot);
        tipsRecycler = findViewById(R.id.recycle_view_tips);
        hotHistoryContainer = findViewById(R.id.hot_his_container);
        historyControlButton = findViewById(R.id.btn_history_control);
        refreshButton = findViewById(R.id.btn_refresh);
        goGifButton = findViewById(R.id.btn_go_gif);
    }

    private void setupRecyclerViews() {
        // Default result, so backing out or pressing cancel gives the caller RESULT_CANCELED; only
        // search() replaces it.
        setResult(RESULT_CANCELED);
        initialKeyword = getIntent().getStringExtra("kw");
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        historyRecycler.setLayoutManager(layoutManager);
        historyAdapter = new SearchHistoryAdapter(this);
        historyRecycler.setAdapter(historyAdapter);
        // Syncs the history button with the adapter's starting state, since the change listener is
        // attached only later.
        updateHistoryControl(historyAdapter.getState());

        tipsLayoutManager = new LinearLayoutManager(this);
        tipsLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        tipsRecycler.setLayoutManager(tipsLayoutManager);
        tipsAdapter = new SearchSuggAdapter(this);
        tipsRecycler.setAdapter(tipsAdapter);

        // Three columns with nine words per page give a three-by-three grid.
        GridLayoutManager hotLayoutManager = new GridLayoutManager(this, 3);
        hotRecycler.setLayoutManager(hotLayoutManager);
        hotAdapter = new HotSearchAdapter();
        hotRecycler.setAdapter(hotAdapter);

        // Requests the first page at the offset restored into pageIndex.
        loadHotWords();
    }

    private void setupListeners() {
        historyAdapter.setOnItemClickListener(new SearchHistoryAdapter.OnHistoryItemClickListener() {
            @Override
            public void onItemClick(TextView text) {
                if (text != null && !TextUtils.isEmpty(text.getText())) {
                    String keyword = text.getText().toString();
                    // History entries count as plain keyword searches (type 2) in analytics.
                    search(keyword, 2);
                }
            }
        });
        historyAdapter.setOnHistoryChangeListener(new SearchHistoryAdapter.OnHistoryChangeListener() {
            @Override
            public void onStateChanged(int state) {
                updateHistoryControl(state);
            }
        });
        historyControlButton.setOnClickListener(this);

        hotAdapter.setOnHotClickListener(new HotSearchAdapter.OnHotClickListener() {
            @Override
            public void onHotClick(TextView view) {
                if (view != null && !TextUtils.isEmpty(view.getText())) {
                    String keyword = view.getText().toString();
                    // Type 3 is the only type logged as a hot-word click rather than as a keyword
                    // search.
                    search(keyword, 3);
                }
            }
        });

        tipsAdapter.setOnSuggestionClickListener(new SearchSuggAdapter.OnSuggestionClickListener() {
            @Override
            public void onDirectSearch(String keyword) {
                search(keyword, 1);
            }

            @Override
            public void onCreateGif(String keyword) {
                // Opens the GIF-making page with the suggestion text URL-encoded into its text
                // parameter; the search screen stays open.
                WebViewActivity.start(SearchActivity.this, ApiUrls.webUrlPrefix + "/magic/detail?text=" + URLEncoder.encode(keyword));
            }
        });

        cancelButton.setOnClickListener(this);

        removeButton.setOnClickListener(this);

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Editable text = searchEdit.getText();
                if (text != null && !TextUtils.isEmpty(text)) {
                    search(text.toString(), 0);
                } else {
                    // An empty box reuses the last suggested keyword; if no reply has arrived yet,
                    // lastKeyword is null and search() shows the empty-keyword toast.
                    search(lastKeyword, 0);
                }
                // Returning false lets the editor's default action handling run as well.
                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable text) {
                // Non-empty text asks for suggestions. Empty text brings back the hot and history
                // panel and hides the clear button; lastKeyword stays for the editor action.
                if (!TextUtils.isEmpty(text) && !text.equals(lastKeyword)) {
                    removeButton.setVisibility(View.VISIBLE);
                    // The live Editable is passed on, so the reply handler reads the box as it is
                    // when the reply arrives, not as it was when the request was sent.
                    requestSuggestions(text);
                } else {
                    if (TextUtils.isEmpty(text)) {
                        tipsRecycler.setVisibility(View.GONE);
                        hotHistoryContainer.setVisibility(View.VISIBLE);
                        removeButton.setVisibility(View.GONE);
                        if (tipsRecycler.getVisibility() == View.VISIBLE) {
                            tipsRecycler.setVisibility(View.GONE);
                            hotHistoryContainer.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        // The watcher is already attached, so setText here fires afterTextChanged and requests
        // suggestions for the initial keyword; a blank keyword is not filled in.
        if (initialKeyword != null && !TextUtils.isEmpty(initialKeyword.trim())) {
            searchEdit.setText(initialKeyword);
            try {
                // Puts the cursor after the pre-filled text.
                searchEdit.setSelection(initialKeyword.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        refreshButton.setOnClickListener(this);

        goGifButton.setOnClickListener(this);
    }

    // State 0 hides the button, 1 offers showing all history, 2 offers clearing it
    private void updateHistoryControl(int state) {
        // After the switch, the parent container gets the same visibility, so hiding the button
        // collapses its whole row; any other state value leaves the button unchanged and the
        // parent simply mirrors it.
        switch (state) {
            case 0:
                historyControlButton.setVisibility(View.GONE);
                break;
            case 1:
                historyControlButton.setVisibility(View.VISIBLE);
                historyControlButton.setText("显示所有搜索记录");
                break;
            case 2:
                historyControlButton.setVisibility(View.VISIBLE);
                historyControlButton.setText("清空搜索记录");
                break;
        }
        ((View) historyControlButton.getParent()).setVisibility(historyControlButton.getVisibility());
    }

    private void requestSuggestions(final Editable text) {
        // Returns without sending a request when the login state is 0, so no suggestions appear
        // and lastKeyword is not updated.
        if(UserManager.getLoginState()==0)
            return;
        SignedUrlBuilder params = new SignedUrlBuilder(ApiUrls.suggestUrl);
        params.addParam("kw", text.toString());
        // Cancelling first means only the reply for the latest text can update the list.
        if (suggestRequest != null) {
            suggestRequest.cancel();
            suggestRequest = null;
        }
        suggestRequest = new HttpRequest<ArrayList<SearchSugg>>()
                .setUrl(params.buildSignedUrl())
                .setResponseType(new TypeToken<BaseBean<ArrayList<SearchSugg>>>() {
                }.getType())
                .setCallback(new HttpRequest.Callback<ArrayList<SearchSugg>>() {

                    @Override
                    public void onSuccess(final ArrayList<SearchSugg> data, BaseBean.Pagination pagination) {
                        ThreadUtils.runOnMainThread(new UiTask() {

                            @Override
                            protected void run() {
                                // The history and hot panel is swapped for the suggestion list
                                // only if the box still holds text; a reply that arrives after the
                                // box was cleared leaves the panel showing.
                                if (tipsRecycler.getVisibility() == View.GONE && !text.toString().isEmpty()) {
                                    tipsRecycler.setVisibility(View.VISIBLE);
                                    hotHistoryContainer.setVisibility(View.GONE);
                                }
                                // A null or empty list falls back to giving the adapter just the
                                // typed keyword.
                                if (data != null && !data.isEmpty()) {
                                    tipsAdapter.setSuggestions(data);
                                } else {
                                    tipsAdapter.setKeyword(text.toString());
                                }
                                lastKeyword = text.toString();
                            }
                        });
                    }

                    @Override
                    public void onError(Exception ex) {
                        ThreadUtils.runOnMainThread(new UiTask() {

                            @Override
                            protected void run() {
                                if (tipsRecycler.getVisibility() == View.GONE && !text.toString().isEmpty()) {
                                    tipsRecycler.setVisibility(View.VISIBLE);
                                    hotHistoryContainer.setVisibility(View.GONE);
                                }
                                // On failure the adapter gets the typed keyword, the same fallback
                                // used for an empty reply.
                                tipsAdapter.setKeyword(text.toString());
                            }
                        });
                        lastKeyword = text.toString();
                    }
                });
        suggestRequest.execute();
    }

    @Override
    protected void onPause() {
        // The page names match those in onResume, so each tracker receives paired begin and end
        // events.
        MobclickAgent.onPageEnd("search");
        StatService.trackEndPage(GifApplication.getInstance(), "图片搜索");
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onPageStart("search");
        StatService.trackBeginPage(GifApplication.getInstance(), "图片搜索");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // pageIndex already points one past the last loaded page, so the pre-decrement stores that
        // page's offset. Example: a fresh start at offset 0 loads offset 0 (pageIndex 1), a
        // refresh loads offset 9 (pageIndex 2), and destroy stores 1 * 9 = 9, so the next screen
        // opens on that same page.
        AppConfig.hotWordsOffset = --pageIndex * 9;
        // Cancelling keeps a late suggestion or hot-word reply from touching this screen's views
        // after it is gone.
        if (suggestRequest != null)
            suggestRequest.cancel();
        if (hotWordsRequest != null)
            hotWordsRequest.cancel();
        if (historyAdapter != null)
            historyAdapter.save();
        super.onDestroy();
    }


    private void search(final String keyword, int type) {
        // Null, empty or whitespace-only keywords clear the box and show a toast; nothing else
        // happens and the screen stays open.
        if (TextUtils.isEmpty(keyword) || TextUtils.isEmpty(keyword.trim())) {
            searchEdit.setText(null);
            ToastUtils.show("搜索关键字不能为空");
            return;
        }
        // Recorded before leaving; the adapter's save() in onDestroy writes it out.
        historyAdapter.add(keyword);


        // Launched without a keyword, this opens the results page with the keyword URI-encoded
        // onto searchResultUrl; launched with one, it hands the keyword back as RESULT_OK and
        // finishes.
        if (initialKeyword == null) {
            WebViewActivity.start(SearchActivity.this, ApiUrls.searchResultUrl + Uri.encode(keyword), keyword);
        } else {
            Intent intent = new Intent();
            intent.putExtra("kw", keyword);
            setResult(RESULT_OK, intent);
            finish();
        }

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("kw", keyword);
        MobclickAgent.onEvent(this, "gif_search", map);

        String key = "keyword";
        String eventId = "图片搜索";
        // Types 0, 1 and 2 share the keyword event and type 3 uses the hot-word event; any other
        // value keeps the keyword defaults set above.
        switch (type) {
            case 0:
            case 1:
            case 2:
                key = "keyword";
                eventId = "图片搜索";
                break;
            case 3:
                key = "hotword";
                eventId = "热搜词点击";
                break;
        }
        Properties properties = new Properties();
        properties.setProperty(key, keyword);
        StatService.trackCustomKVEvent(GifApplication.getInstance(), eventId, properties);
        // The screen closes after every non-empty search, in both the results path and the
        // return-result path.
        finish();
    }

    private void loadHotWords() {
        SignedUrlBuilder params = new SignedUrlBuilder(ApiUrls.hotWordsUrl);
        // Post-increment: the request uses the current page's offset, and pageIndex then names the
        // next page; with pageIndex 2 the offset is 18 and pageIndex becomes 3.
        params.addParam("limit", "9")
                .addParam("offset", String.valueOf(pageIndex++ * 9));
        // The request object and its callback are built once; later calls cancel any load still
        // running and reuse the object with a new URL.
        if (hotWordsRequest == null) {
            hotWordsRequest = new HttpRequest<List<SearchHot>>()
                    .setResponseType(new TypeToken<BaseBean<List<SearchHot>>>() {
                    }.getType())
                    .setCallback(new HttpRequest.Callback<List<SearchHot>>() {

                        @Override
                        public void onSuccess(final List<SearchHot> hotWords, BaseBean.Pagination pagination) {
                            // A null list is ignored; an empty one clears the grid but leaves the
                            // hint unchanged.
                            if (hotWords != null) {
                                ThreadUtils.runOnMainThread(new UiTask() {
                                    @Override
                                    protected void run() {
                                        hotAdapter.setHotWords(hotWords);
                                        // Only a successful load makes the refresh button visible
                                        // in this class.
                                        refreshButton.setVisibility(View.VISIBLE);
                                        if (!hotWords.isEmpty()) {
                                            // The hint joins at most the first three names with 、,
                                            // and deleteCharAt drops the trailing separator; for
                                            // names a, b, c, d the hint becomes a、b、c.
                                            int size = hotWords.size() > 3 ? 3 : hotWords.size();
                                            StringBuilder builder = new StringBuilder();
                                            for (int i = 0; i < size; i++) {
                                                builder.append(hotWords.get(i).name).append("、");
                                            }
                                            builder.deleteCharAt(builder.lastIndexOf("、"));
                                            searchEdit.setHint(builder.toString());
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(Exception ex) {

                        }
                    });
        } else {
            hotWordsRequest.cancel();
        }
        hotWordsRequest.setUrl(params.buildSignedUrl()).execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_remove_content:
                // Clearing the text fires afterTextChanged, which hides the suggestions and brings
                // back the history and hot panel.
                searchEdit.setText(null);
                break;
            case R.id.btn_cancel:
                // Leaves with the RESULT_CANCELED that was set at startup.
                finish();
                break;
            case R.id.btn_history_control:
                // The state values match updateHistoryControl: 2 means the button reads "clear", 1
                // means it reads "show all".
                if (historyAdapter.getState() == 2) {
                    historyAdapter.clear();
                } else if (historyAdapter.getState() == 1) {
                    historyAdapter.expand();
                }
                break;
            case R.id.btn_refresh:
                // Loads the next page of nine words.
                loadHotWords();
                Properties properties = new Properties();
                properties.setProperty("name", "热词换一换按钮");
                StatService.trackCustomKVEvent(GifApplication.getInstance(), "搜索界面特殊按钮点击", properties);
                break;
            case R.id.btn_go_gif:
                // Opens the emoji mall web page; the search screen stays open.
                WebViewActivity.start(this, ApiUrls.emojiMallUrl);
                Properties goGifProperties = new Properties();
                goGifProperties.setProperty("name", "表情大全按钮");
                StatService.trackCustomKVEvent(GifApplication.getInstance(), "搜索界面特殊按钮点击", goGifProperties);
                break;
        }
    }
}
