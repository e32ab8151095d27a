/*
 * Runs the sticker search screen: an input with live suggestions, a history list and hot words,
 * and a result grid fed by SearchVM. Typing goes through searchTextWatcher to loadSuggestions.
 * Picking a suggestion, history entry or hot word, or pressing the editor action, goes to
 * performSearch, which records history and analytics. It then either calls search, which asks
 * SearchVM and puts the keyword in the input, or hands the keyword back when the screen was opened
 * for a result. SearchVM's live data then choose the visible panel, fill or extend the result list
 * and clear the paging flag. onCreate must run bindViews, initData and registerEvents in that
 * order, since each relies on what the one before set up.
 */
package im.weshine.stickers.ui.activity.search

import android.annotation.SuppressLint
import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.tencent.stat.StatService
import com.umeng.analytics.MobclickAgent
import im.weshine.stickers.GifApplication
import im.weshine.stickers.R
import im.weshine.stickers.bean.BaseBean
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.bean.SearchHot
import im.weshine.stickers.bean.SearchSugg
import im.weshine.stickers.bean.home.HotWords
import im.weshine.stickers.bean.search.EmojiPackage
import im.weshine.stickers.bean.search.HotImg
import im.weshine.stickers.bean.search.Image
import im.weshine.stickers.bean.search.KeywordResult
import im.weshine.stickers.bean.search.NoResult
import im.weshine.stickers.net.HttpRequest
import im.weshine.stickers.net.SignedUrlBuilder
import im.weshine.stickers.share.ShareHelper
import im.weshine.stickers.share.ThrowingRunnable
import im.weshine.stickers.ui.activity.BaseActivity
import im.weshine.stickers.ui.activity.WebViewActivity
import im.weshine.stickers.ui.activity.imagepackage.EmojiDetailActivity
import im.weshine.stickers.ui.activity.imagepackage.ImagePackageActivity
import im.weshine.stickers.ui.activity.searchresult.EmojiPackageViewBinder
import im.weshine.stickers.ui.activity.searchresult.HotImgViewBinder
import im.weshine.stickers.ui.activity.searchresult.ImageViewBinder
import im.weshine.stickers.ui.activity.searchresult.KeywordResultViewBinder
import im.weshine.stickers.ui.activity.searchresult.Label
import im.weshine.stickers.ui.activity.searchresult.LabelViewBinder
import im.weshine.stickers.ui.activity.searchresult.NoResultViewBinder
import im.weshine.stickers.ui.adapter.ItemListAdapter
import im.weshine.stickers.ui.adapter.search.SearchHistoryAdapter
import im.weshine.stickers.ui.adapter.search.SearchSuggAdapter
import im.weshine.stickers.ui.custom.listView.RecyclerViewInScroll
import im.weshine.stickers.ui.fragment.home.HotWordsAdapter
import im.weshine.stickers.util.AppConfig
import im.weshine.stickers.util.DeviceUtils
import im.weshine.stickers.util.ThreadUtils
import im.weshine.stickers.util.ToastUtils
import im.weshine.stickers.util.ext.ViewUtils
import kotlinx.android.synthetic.main.activity_search.*
import java.net.URLEncoder
import java.util.Properties

@Suppress("DEPRECATION")
class SearchActivity : BaseActivity(), View.OnClickListener, LoadMoreHelper.LoadMoreListener {
    /**
     * Source codes passed to performSearch; they only choose which analytics event and key a
     * search is logged under.
     */
    companion object {
        private val SOURCE_EDITOR = 0
        private var SOURCE_TIPS = 1
        private var SOURCE_HISTORY = 2
        private var SOURCE_HOT_WORD = 3

        fun openSearch(context: Context) {
            val intent = Intent(context, SearchActivity::class.java)
            context.startActivity(intent)
        }

        /**
         * The keyword goes in the "kw" extra. Because callingActivity is then set, registerEvents
         * puts it in the input to edit rather than searching it, and performSearch later returns
         * the chosen keyword under the same extra with RESULT_OK.
         */
        fun openSearchForResult(context: Activity, kw: String?, requestCode: Int) {
            val intent = Intent(context, SearchActivity::class.java)
            intent.putExtra("kw", kw)
            context.startActivityForResult(intent, requestCode)
        }

        /**
         * Started without a result request, so a non-blank keyword is searched as soon as the
         * screen is created and logged as a hot-word click.
         */
        fun openSearchWithKeyword(context: Activity, kw: String) {
            val intent = Intent(context, SearchActivity::class.java)
            intent.putExtra("kw", kw)
            context.startActivity(intent)
        }
    }

    lateinit var vm: SearchVM
    private var headContainer: RelativeLayout? = null
    private var cancelButton: TextView? = null
    private var historyRecycler: RecyclerViewInScroll? = null
    private var hotRecycler: RecyclerViewInScroll? = null
    private var tipsRecycler: RecyclerView? = null
    private var tipsAdapter: SearchSuggAdapter? = null
    private var historyAdapter: SearchHistoryAdapter? = null
    private var inputMethodManager: InputMethodManager? = null
    private var initialKeyword: String? = null
    private var hotWordsRequest: HttpRequest<List<SearchHot>>? = null
    /**
     * Starts from the stored offset so each visit continues the hot-word rotation where the last
     * one stopped; loadHotWords writes it back before every request.
     */
    private var hotWordsOffset = AppConfig.hotWordsOffset
    private var tipsLayoutManager: LinearLayoutManager? = null
    private var suggestionRequest: HttpRequest<ArrayList<SearchSugg>>? = null
    /**
     * Last text that suggestions were fetched for, set in the suggestion callbacks;
     * afterTextChanged skips a new request while the field still equals it.
     */
    private var keyword: String? = null
    /** The first hot word, shown first in the hint once hot words have loaded. */
    private var hintWord: String? = null
    /**
     * Views are bound first because initData reads them, and registerEvents comes last because it
     * uses the adapters made in initData and may start a search at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        vm = ViewModelProviders.of(this@SearchActivity).get(SearchVM::class.java)
        bindViews()
        initData()
        registerEvents()
    }

    private fun bindViews() {
        headContainer = findViewById(R.id.head_container)
        cancelButton = findViewById(R.id.btn_cancel)
        historyRecycler = findViewById(R.id.recycle_view_history)
        hotRecycler = findViewById(R.id.recycle_view_hot)
        tipsRecycler = findViewById(R.id.recycle_view_tips)

        // Retry on the no-network panel: it repeats the search for the current text, if there is
        // any, and hides the panel either way.
        ViewUtils.setOnSafeClickListener(tvRefresh) {
            if (!edit_search.text.isNullOrBlank()) {
                search(edit_search.text.toString())
            }

            ViewUtils.setVisible(vNoNet, false)
        }

        ViewUtils.setOnSafeClickListener(tvBack) { finish() }
    }

    @SuppressLint("CutPasteId")
    private fun initData() {
        // Set up front so that leaving by back or cancel reports RESULT_CANCELED to a caller that
        // asked for a result; performSearch replaces it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED)
        initialKeyword = intent.getStringExtra("kw")
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        historyRecycler!!.layoutManager = layoutManager
        historyAdapter = SearchHistoryAdapter(this)
        historyRecycler!!.adapter = historyAdapter
        updateHistoryButton(historyAdapter!!.state)

        // 搜索结果列表设置
        resultAdapter.register(
            EmojiPackage::class.java,
            EmojiPackageViewBinder {
                ImagePackageActivity.start(this@SearchActivity, it.id, it.name, it.summary)
            })

        resultAdapter.register(Label::class.java, LabelViewBinder())

        resultAdapter.register(Image::class.java, ImageViewBinder {
            EmojiDetailActivity.startWithId(this@SearchActivity, it.id)
        })

        resultAdapter.register(HotImg::class.java, HotImgViewBinder {
            EmojiDetailActivity.startWithId(this@SearchActivity, it.id)
        })

        resultAdapter.register(NoResult::class.java, NoResultViewBinder {
            ShareHelper.launchMiniProgram("/pages/magic-new/main/main")
        })

        resultAdapter.register(
            KeywordResult::class.java,
            KeywordResultViewBinder(object : KeywordResultViewBinder.KeywordListener {
                override fun onImageClick(img: Image) {
                    EmojiDetailActivity.startWithId(this@SearchActivity, img.id)
                }

                override fun onKeywordClick(keyword: String) {
                    search(keyword)
                }
            }))

        var resultLayoutManager = GridLayoutManager(this@SearchActivity, 3)
        rvSearchResult.layoutManager = resultLayoutManager
        rvSearchResult.adapter = resultAdapter
        rvSearchResult.addItemDecoration(
            GridSpacingItemDecoration(
                3,
                ViewUtils.getDimen(R.dimen.gridSpacing), true
            )
        )

        // Packages, labels, hot images, the no-result item and keyword results fill all three
        // columns; only plain Image items share a row, three to a line. countFullWidthItems checks
        // the same five types.
        resultLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val item = resultAdapter.items[position]
                return if (item is EmojiPackage || item is Label || item is HotImg || item is NoResult || item is KeywordResult) {
                    3
                } else {
                    1
                }
            }
        }

        // LoadMoreHelper calls isLoading and loadMore on this activity as the result grid scrolls.
        LoadMoreHelper(this).attachTo(rvSearchResult)

        // True means a search is shown: the keyboard is hidden, the input loses focus and the
        // result grid appears. False hides the grid and the no-network panel, leaving the hot-word
        // and history panel in view.
        vm.loadingLiveData.observe(this, Observer {
            if (it != null) {
                if (it) {
                    inputMethodManager?.hideSoftInputFromWindow(
                        edit_search.windowToken,
                        InputMethodManager.HIDE_NOT_ALWAYS
                    )
                    edit_search.clearFocus()
                } else {
                    ViewUtils.setVisible(vNoNet, false)
                }
                rvSearchResult.visibility = if (it) View.VISIBLE else View.GONE
            }
        })

        // A successful search replaces the whole list and scrolls back to the top. On error, a
        // toast carries the message when the device is online; offline, the no-network panel with
        // its retry button is shown instead.
        vm.resultLiveData.observe(this, Observer {
            if (it != null) {
                when (it.status) {
                    Resource.State.SUCCESS -> {
                        resultAdapter.items.clear()
                        val data = it?.data
                        if (data != null) {
                            resultAdapter.items.addAll(data)
                        }
                        rvSearchResult.scrollToPosition(0)
                        resultAdapter.notifyDataSetChanged()
                    }

                    Resource.State.ERROR -> {
                        if (DeviceUtils.isNetworkAvailable()) {
                            ViewUtils.showToast(it.msg)
                        } else {
                            ViewUtils.setVisible(vNoNet, true)
                        }
                    }
                }
            }
        })
        // Pages are appended without scrolling. The loading flag is cleared whatever the status,
        // so a failed page does not block later load-more attempts.
        vm.pagingLiveData.observe(this, Observer {
            if (it != null) {
                when (it.status) {
                    Resource.State.SUCCESS -> {
                        val data = it.data
                        if (data != null) {
                            resultAdapter.items.addAll(data)
                        }
                        resultAdapter.notifyDataSetChanged()
                    }
                }
                setLoading(false)
            }
        })

        tipsLayoutManager = LinearLayoutManager(this@SearchActivity)
        tipsLayoutManager!!.orientation = LinearLayoutManager.VERTICAL
        tipsRecycler!!.layoutManager = tipsLayoutManager
        tipsAdapter = SearchSuggAdapter(this@SearchActivity)
        tipsRecycler!!.adapter = tipsAdapter

        // Single-column grid: the hot words arrive as one HotWords item holding the whole batch,
        // which HotWordsAdapter binds.
        val hotGridLayoutManager = GridLayoutManager(this@SearchActivity, 1)
        hotRecycler!!.layoutManager = hotGridLayoutManager
        hotWordsAdapter.register(HotWords::class.java, HotWordsAdapter(object : HotWordsAdapter.HotWordsListener {
            // The change action loads the next batch from the current hotWordsOffset.
            override fun onChangeClick() {
                loadHotWords()
            }

            override fun onWordClick(keyword: String) {
                performSearch(keyword, SOURCE_HOT_WORD)
            }
        }))
        hotRecycler!!.adapter = hotWordsAdapter
        loadHotWords()
    }

    private var loading: Boolean = false

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    override fun isLoading(): Boolean {
        return loading
    }

    override fun loadMore() {
        // The flag stays set while a page is on its way, so LoadMoreHelper does not send the same
        // page twice. With nothing to page (vm.loadMore answers false) no page will clear it.
        loading = vm.loadMore()
    }

    private val hotWordsAdapter = ItemListAdapter()

    private var resultAdapter = ItemListAdapter()


    @SuppressLint("SetTextI18n")
    private fun updateHistoryButton(state: Int) {
        when (state) {
            0 -> vSearchHistoryBtn.visibility = View.GONE
            1 -> {
                btn_history_control.text = "显示所有搜索记录"
                vSearchHistoryBtn.visibility = View.VISIBLE
                btn_history_control.setCompoundDrawables(null, null, null, null)
            }
            2 -> {
                btn_history_control.text = "清空搜索记录"
                vSearchHistoryBtn.visibility = View.VISIBLE
                val res = btn_history_control.resources
                val left: Drawable = res.getDrawable(R.drawable.ic_clear_history)
                left.setBounds(0, 0, left.intrinsicWidth, left.intrinsicHeight)
                btn_history_control.setCompoundDrawables(left, null, null, null)
            }
            else -> {

            }
        }
    }

    private val searchTextWatcher: TextWatcher = object : TextWatcher {
        @SuppressLint("SetTextI18n")
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun beforeTextChanged(
            s: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        // Typed text that differs from the last fetched keyword shows the clear button and
        // requests suggestions. An empty field closes the suggestion list, brings back the
        // hot-word and history panel and resets keyword to empty, so typing the same word again
        // fetches anew.
        override fun afterTextChanged(s: Editable) {
            if (!TextUtils.isEmpty(s) && s.toString() != keyword) {
                btn_remove_content.visibility = View.VISIBLE
                loadSuggestions(s)
            } else if (TextUtils.isEmpty(s)) {
                tipsRecycler!!.visibility = View.GONE
                hot_his_container.visibility = View.VISIBLE
                keyword = s.toString()
                btn_remove_content.visibility = View.GONE
                if (tipsRecycler!!.visibility == View.VISIBLE) {
                    tipsRecycler!!.visibility = View.GONE
                    hot_his_container.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun registerEvents() {
        // A history entry is searched only when its text is non-empty, and it is logged with the
        // history source.
        historyAdapter!!.setOnItemClickListener(object : SearchHistoryAdapter.OnHistoryItemClickListener {
            override fun onItemClick(view: TextView?) {
                if (!TextUtils.isEmpty(view?.text)) {
                    performSearch(view?.text.toString(), SOURCE_HISTORY)
                }
            }

        })
        historyAdapter!!.setOnHistoryChangeListener(object : SearchHistoryAdapter.OnHistoryChangeListener {
            override fun onStateChanged(state: Int) {
                updateHistoryButton(state)
            }
        })
        vSearchHistoryBtn.setOnClickListener(this)
        tipsAdapter!!.setOnSuggestionClickListener(object : SearchSuggAdapter.OnSuggestionClickListener {
            override fun onDirectSearch(keyword: String) {
                performSearch(keyword, SOURCE_TIPS)
            }

            // Opens a web page with the suggestion text URL-encoded as UTF-8 into the text query
            // parameter.
            override fun onCreateGif(kw: String) {
                WebViewActivity.start(
                    this@SearchActivity,
                    "https://mobile.example/magic/detail?text=" + URLEncoder.encode(
                        kw, "UTF-8"
                    )
                )
            }
        })
        cancelButton!!.setOnClickListener(this)
        btn_remove_content.setOnClickListener(this)
        // With an empty field, the last searched keyword is searched instead, or before any search
        // the first hot word of the hint. Returning false lets the default editor-action handling
        // run as well.
        edit_search!!.setOnEditorActionListener { _: TextView?, _: Int, _: KeyEvent? ->
            val content = edit_search!!.text
            if (content != null && !TextUtils.isEmpty(content)) {
                performSearch(content.toString(), SOURCE_EDITOR)
            } else {
                performSearch(if (vm.keyword.isNotEmpty()) vm.keyword else hintWord, SOURCE_EDITOR)
            }
            false
        }

        // Touching or focusing the input sets loading to false, which hides the result grid so
        // suggestions, history and hot words show while the user edits.
        ViewUtils.setOnSafeClickListener(edit_search) {
            vm.loadingLiveData.value = false
        }
        edit_search.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                vm.loadingLiveData.value = false
            }
        }
        edit_search.addTextChangedListener(searchTextWatcher)

        // A keyword passed in through the "kw" extra is searched at once and counted as a hot-word
        // click. Opened for a result, or with a blank or missing keyword, the keyword is put in the
        // input to edit and the input is focused instead.
        if (callingActivity == null && initialKeyword != null && !TextUtils.isEmpty(initialKeyword!!.trim { it <= ' ' })) {
            performSearch(initialKeyword, SOURCE_HOT_WORD)
        } else {
            edit_search.setText(initialKeyword)
            edit_search.requestFocus()
        }
    }

    private fun loadSuggestions(text: Editable) {
        // No request is made when getNetworkType returns 0. A request still running for older text
        // is cancelled before the new one starts, keeping one suggestion request at a time.
        if (DeviceUtils.getNetworkType() != 0) {
            val builder = SignedUrlBuilder("https://api.example/v3.0/sugg")
            builder.addParam("kw", text.toString())
            if (suggestionRequest != null) {
                suggestionRequest!!.cancel()
                suggestionRequest = null
            }
            suggestionRequest = HttpRequest<ArrayList<SearchSugg>>().setUrl(builder.buildSignedUrl())
                .setResponseType(SearchSuggTypeToken().type)
                .setCallback(object : HttpRequest.Callback<ArrayList<SearchSugg>> {
                    override fun onSuccess(result: ArrayList<SearchSugg>?, pagination: BaseBean<*>.Pagination?) {
                        // Callbacks may arrive off the main thread, so view changes are posted to
                        // it. The list opens only if the field still has text. A null or empty
                        // result passes the typed text to setKeyword instead of setSuggestions.
                        ThreadUtils.runOnMainThread(object : ThrowingRunnable() {
                            override fun execute() {
                                if (tipsRecycler!!.visibility == View.GONE && !TextUtils.isEmpty(edit_search!!.text)) {
                                    tipsRecycler!!.visibility = View.VISIBLE
                                    hot_his_container.visibility = View.GONE
                                }
                                if (result != null && !result.isEmpty()) {
                                    tipsAdapter!!.setSuggestions(result)
                                } else {
                                    tipsAdapter!!.setKeyword(text.toString())
                                }
                                keyword = text.toString()
                            }
                        })
                    }

                    // A failed request still opens the list, with the typed text passed to
                    // setKeyword.
                    override fun onError(e: Exception) {
                        ThreadUtils.runOnMainThread(object : ThrowingRunnable() {
                            override fun execute() {
                                if (tipsRecycler!!.visibility == View.GONE && !TextUtils.isEmpty(edit_search!!.text)) {
                                    tipsRecycler!!.visibility = View.VISIBLE
                                    hot_his_container.visibility = View.GONE
                                }
                                tipsAdapter!!.setKeyword(text.toString())
                            }
                        })
                        keyword = text.toString()
                    }
                })
            suggestionRequest!!.execute()
        }
    }

    /**
     * Page tracking for both analytics services ends here, paired with onResume, which starts it
     * for the same page names.
     */
    override fun onPause() {
        MobclickAgent.onPageEnd("search")
        StatService.trackEndPage(GifApplication.getInstance(), "图片搜索")
        super.onPause()
    }

    override fun onResume() {
        MobclickAgent.onPageStart("search")
        StatService.trackBeginPage(GifApplication.getInstance(), "图片搜索")
        super.onResume()
    }

    override fun onDestroy() {
        // Cancelling the suggestion and hot-word requests keeps their callbacks from touching
        // views after the screen is gone. History is saved here so additions made during this
        // visit are kept.
        if (suggestionRequest != null) {
            suggestionRequest!!.cancel()
        }
        if (hotWordsRequest != null) {
            hotWordsRequest!!.cancel()
        }
        if (historyAdapter != null) {
            historyAdapter!!.save()
        }
        super.onDestroy()
    }

    /**
     * Gson type tokens for the wrapped responses; HttpRequest gets their types so the BaseBean
     * envelope and the generic list type are kept despite erasure.
     */
    private class SearchSuggTypeToken : TypeToken<BaseBean<ArrayList<SearchSugg>>>()

    private class SearchHotTypeToken : TypeToken<BaseBean<List<SearchHot>>>()

    /**
     * A null or blank keyword clears the input and shows a toast without touching history.
     * Otherwise the keyword is added to history before the search or return, then logged to both
     * analytics services. The editor, history and suggestion sources use the keyword key of the
     * search event; a hot word uses the hotword key of the hot-word event. For example, tapping
     * hot word "cat" records hotword=cat.
     */
    private fun performSearch(s: String?, source: Int) {
        if (s == null || s.trim { it <= ' ' }.isEmpty()) {
            edit_search!!.setText(null)
            ToastUtils.showToast("搜索关键字不能为空")
            return
        }
        historyAdapter!!.add(s)
        // Opened for a result (the web search page), the keyword goes back to the caller instead.
        if (callingActivity != null) {
            setResult(Activity.RESULT_OK, Intent().putExtra("kw", s))
            finish()
        } else {
            search(s)
        }
        val keywordMap = HashMap<String, String>()
        keywordMap["kw"] = s
        MobclickAgent.onEvent(this, "gif_search", keywordMap)
        var key: String
        var eventId: String
        if (source == SOURCE_EDITOR || source == SOURCE_HISTORY || source == SOURCE_TIPS) {
            key = "keyword"
            eventId = "图片搜索"
        } else if (source == SOURCE_HOT_WORD) {
            key = "hotword"
            eventId = "热搜词点击"
        } else {
            key = "keyword"
            eventId = "图片搜索"
        }
        val properties = Properties()
        properties.setProperty(key, s)
        StatService.trackCustomKVEvent(GifApplication.getInstance(), eventId, properties)
    }


    /**
     * Limit 9 asks for nine words per batch. The offset is stored in AppConfig before the request,
     * so the batch being fetched is the one a later visit resumes from. The first call builds the
     * request and its callback once; later calls cancel the pending run and reuse the same request
     * with a new signed URL.
     */
    private fun loadHotWords() {
        val builder = SignedUrlBuilder("https://api.example/v3.0/hotwords")
        builder
            .addParam("limit", "9")
            .addParam("offset", hotWordsOffset.toString())
        AppConfig.hotWordsOffset = hotWordsOffset
        if (hotWordsRequest == null) {
            hotWordsRequest = HttpRequest<List<SearchHot>>().setResponseType(SearchHotTypeToken().type)
                .setCallback(object : HttpRequest.Callback<List<SearchHot>> {
                    override fun onSuccess(result: List<SearchHot>?, pagination: BaseBean<*>.Pagination?) {
                        if (result != null) {
                            ThreadUtils.runOnMainThread(object : ThrowingRunnable() {
                                override fun execute() {
                                    val hotWords = HotWords()
                                    hotWords.addAll(result)
                                    hotWordsAdapter.items.clear()
                                    hotWordsAdapter.items.add(hotWords)
                                    hotWordsAdapter.notifyDataSetChanged()

                                    if (!result.isEmpty()) {
                                        // the first three hot words become the search hint
                                        val size = if (result.size > 3) 3 else result.size
                                        val stringBuilder = StringBuilder()
                                        for (i in 0 until size) {
                                            stringBuilder.append(result[i].name).append("、")
                                        }
                                        // Drops the trailing separator: names A, B, C and D give
                                        // A、B、C, and a single name gives just that name.
                                        stringBuilder.deleteCharAt(stringBuilder.lastIndexOf("、"))
                                        edit_search!!.hint = stringBuilder.toString()
                                        // hintWord holds only the first name; the editor action
                                        // searches it when the field is empty and no earlier
                                        // keyword exists.
                                        hintWord = result[0].name
                                    }
                                }
                            })
                        }
                        // The next offset comes from the response: while pagination.offset is
                        // below totalCount it is kept, otherwise the rotation wraps to 0, so
                        // offset 27 of totalCount 27 resets to 0. Without pagination the offset
                        // stays unchanged and the same batch is fetched again.
                        if (pagination != null) {
                            if (pagination.offset < pagination.totalCount) {
                                hotWordsOffset = pagination.offset
                            } else {
                                hotWordsOffset = 0
                            }
                        }
                    }

                    override fun onError(e: Exception) {}
                })
        } else {
            hotWordsRequest!!.cancel()
        }
        hotWordsRequest!!.setUrl(builder.buildSignedUrl()).execute()
    }

    /**
     * Clearing the input makes afterTextChanged run with empty text, which restores the hot-word
     * and history panel; setting loading to false also hides the result grid.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_cancel -> finish()
            R.id.btn_remove_content -> {
                edit_search!!.setText(null)
                vm.loadingLiveData.value = false
            }
            R.id.vSearchHistoryBtn -> {
                if (historyAdapter!!.state == 2) {
                    historyAdapter!!.clear()
                } else if (historyAdapter!!.state == 1) {
                    historyAdapter!!.expand()
                }
            }
        }
    }


    /**
     * Insets for the result grid. Full-width items get none, and grid items are indexed from the
     * count of full-width items, so columns line up when those items come first. With includeEdge,
     * spanCount 3 and spacing 30, column 0 gets left 30 and right 10, column 1 gets 20 and 20, and
     * column 2 gets 10 and 30, giving 30 between neighbours and at both edges. Without includeEdge
     * the outer edges get 0 and the gaps stay 30. Only the first grid row gets top spacing.
     */
    inner class GridSpacingItemDecoration(
        private val spanCount: Int,
        private val spacing: Int,
        private val includeEdge: Boolean
    ) :
        RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val fullWidthCount = countFullWidthItems()
            if (position < fullWidthCount) {
                outRect.left = 0
                outRect.right = 0
                outRect.top = 0
                outRect.bottom = 0
            } else {
                val gridIndex = position - fullWidthCount
                val column = gridIndex % spanCount
                if (includeEdge) {
                    outRect.left = spacing - column * spacing / spanCount
                    outRect.right = (column + 1) * spacing / spanCount
                    if (gridIndex < spanCount) {
                        outRect.top = spacing
                    }
                    outRect.bottom = spacing
                } else {
                    outRect.left = column * spacing / spanCount
                    outRect.right = spacing - (column + 1) * spacing / spanCount
                    if (gridIndex < spanCount) {
                        outRect.top = spacing
                    }
                    outRect.bottom = spacing
                }
            }
        }

    }

    /**
     * Counts the same five types that getSpanSize gives three spans, wherever they sit in the
     * list.
     */
    fun countFullWidthItems(): Int {
        var count = 0
        for (it in resultAdapter.items) {
            if (it is EmojiPackage || it is NoResult || it is HotImg || it is KeywordResult || it is Label) {
                count++
            }
        }
        return count
    }

    override fun onNetworkChanged(networkType: Int) {
        super.onNetworkChanged(networkType)
    }

    /**
     * The watcher is removed around setText, so putting the searched keyword in the field does not
     * fetch suggestions or reopen the suggestion list. The clear button is shown by hand because
     * the watcher is not attached to do it.
     */
    fun search(keyword: String) {
        vm.search(keyword)
        edit_search.removeTextChangedListener(searchTextWatcher)
        edit_search.setText(keyword)
        ViewUtils.setVisible(btn_remove_content, true)
        edit_search.addTextChangedListener(searchTextWatcher)

    }

}
