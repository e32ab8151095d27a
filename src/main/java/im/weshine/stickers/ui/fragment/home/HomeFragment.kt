/*
 * Shows the home screen list: a 12-column grid mixing banners, hot words, hot emotions, categories
 * and feed items, fed by an EmojiViewModel scoped to the host activity. Loading starts in
 * onCreate, but the adapter, layout and observers are set up only on the first onVisible, after
 * which the LiveData observers receive results. A mixedData result replaces the whole list, while
 * each feedData result appends feed items. Pull-to-refresh calls loadAll, and LoadMoreHelper calls
 * loadFeeds, reading loadingMore through isLoading; the feed observer clears that flag.
 */
package im.weshine.stickers.ui.fragment.home

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.tencent.stat.StatService
import com.umeng.analytics.MobclickAgent

import im.weshine.stickers.GifApplication
import im.weshine.stickers.R
import im.weshine.stickers.bean.Banner
import im.weshine.stickers.bean.Emotions
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.bean.home.Category
import im.weshine.stickers.bean.home.FeedItem
import im.weshine.stickers.bean.home.HotEmotions
import im.weshine.stickers.bean.home.HotWords
import im.weshine.stickers.share.ShareHelper
import im.weshine.stickers.ui.activity.BaseActivity
import im.weshine.stickers.ui.activity.imagepackage.EmojiDetailActivity
import im.weshine.stickers.ui.activity.imagepackage.ImagePackageActivity
import im.weshine.stickers.ui.activity.search.LoadMoreHelper
import im.weshine.stickers.ui.activity.search.SearchActivity
import im.weshine.stickers.ui.adapter.ItemListAdapter
import im.weshine.stickers.ui.fragment.LazyFragment
import im.weshine.stickers.util.ext.ViewUtils
import im.weshine.stickers.util.ext.ViewUtils.setOnSafeClickListener
import im.weshine.stickers.viewmodle.EmojiViewModel
import kotlinx.android.synthetic.main.fragment_home_gif.*

import java.util.Properties

class HomeFragment : LazyFragment() {
    private lateinit var viewModel: EmojiViewModel
    private var initialized = false
    private var loadingMore = false
    private var refreshing = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_gif, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this fragment gets the same instance as other users of that
        // activity. loadAll starts before the view exists, and LiveData hands its latest value to
        // the observers added later in observeData.
        viewModel = ViewModelProviders.of(activity!!).get(EmojiViewModel::class.java)
        viewModel.loadAll()
        initialized = false
    }

    override fun onVisible() {
        (activity as BaseActivity).setStatusBarColor(R.color.colorPrimary)
        // Guards against repeated visibility callbacks. Without it, the binders would be
        // registered again and extra observers added, so each feed page would be appended more
        // than once.
        if (!initialized) {
            initialized = true
            initAdapter()
            observeData()
        }
    }

    override fun onInvisible() {

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onNetworkChanged(networkType: Int) {
        super.onNetworkChanged(networkType)
        // Reloads only when the network type is other than 0 and the list is still empty. The
        // adapter exists from construction, so this check works even before initAdapter has run.
        if (networkType != 0 && adapter.getItems().size == 0) {
            viewModel.loadAll()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private var adapter = ItemListAdapter()

    private fun initAdapter() {
        adapter.apply {
            register(Banner::class.java, SmallAppsAdapter {
                ShareHelper.launchMiniProgram(it.path)
            })
            register(HotWords::class.java, HotWordsAdapter(object : HotWordsAdapter.HotWordsListener {
                override fun onWordClick(keyword: String) {
                    search(keyword)
                }

                override fun onChangeClick() {
                    viewModel.showNextHotWords()
                }
            }))
            register(HotEmotions::class.java, HotEmotionsAdapter(object : HotEmotionsAdapter.HotEmotionsListener {
                override fun onAllClick() {
                    ShareHelper.launchMiniProgram("/pages/source/source")
                }

                override fun onEmotionClick(emotion: Emotions.Emotion) {
                    ImagePackageActivity.Launcher.start(this@HomeFragment.activity!!, emotion.id.toString(), emotion.name, null)
                }
            }))
            register(Category::class.java, CategoryBinder())
            register(FeedItem::class.java, FeedItemBinder {
                EmojiDetailActivity.startWithId(activity!!, it.uniqid)
            })
        }
        // Twelve columns: banner, hot emotions, hot words and category rows take all 12; a feed
        // item takes 4, so three share a row; any other type takes 1.
        val manager = GridLayoutManager(activity, 12)
        manager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Looks up the model by list position, so it relies on getItems matching what the
                // adapter currently shows at that position.
                val items: MutableList<Any> = adapter.getItems()
                val model = items[position]
                if (model is Banner || model is HotEmotions || model is HotWords || model is Category) {
                    return 12
                }
                if (model is FeedItem) {
                    return 4
                }
                return 1
            }
        })
        this.rvList.layoutManager = manager
        this.rvList.adapter = adapter
        // loadingMore is set before the request and stays true until the feedData observer
        // receives a result.
        LoadMoreHelper(object : LoadMoreHelper.LoadMoreListener {
            override fun loadMore() {
                loadingMore = true
                viewModel.loadFeeds()
            }

            override fun isLoading(): Boolean {
                return loadingMore
            }
        }).attachTo(this.rvList)
        this.swipeRefresh.setColorSchemeResources(R.color.colorPrimary)
    }

    private fun observeData() {
        this.btn_search?.setOnSafeClickListener {
            SearchActivity.openSearch(activity!!)
            val properties = Properties()
            properties.setProperty("name", "套路")
            StatService.trackCustomKVEvent(GifApplication.getInstance(), "首页功能按钮点击", properties)
        }
        this.swipeRefresh?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                viewModel.loadAll()
                refreshing = true
            }
        })
        viewModel.mixedData.observe(this, object : Observer<Resource<List<Any>>> {
            override fun onChanged(resource: Resource<List<Any>>?) {
                if (resource != null) {
                    // The spinner is stopped for any non-null result, whatever its status, before
                    // the status is handled.
                    this@HomeFragment.swipeRefresh.isRefreshing = false
                    when (resource.status) {
                        Resource.State.SUCCESS -> {
                            // When the first item is a non-empty HotWords list, its first word's
                            // name becomes the search button hint.
                            if (resource.data != null && resource.data!!.size > 0 && resource.data!![0] is HotWords) {
                                val hotWords = resource.data!![0] as HotWords
                                if (hotWords.isNotEmpty()) {
                                    this@HomeFragment.btn_search.setHint(hotWords[0].name)
                                }
                            }
                            // A success replaces the whole list, feed items included, so a refresh
                            // drops pages appended earlier.
                            adapter.getItems().clear()
                            if (resource.data != null) {
                                for (item in resource.data!!)
                                    adapter.getItems().add(item)
                            }
                            adapter.notifyDataSetChanged()
                        }
                        // On error the previous items stay in place and only a toast is shown.
                        Resource.State.ERROR -> ViewUtils.showToast(resource.msg)
                    }
                }
            }
        })
        viewModel.feedData.observe(this, object : Observer<Resource<List<FeedItem>>> {
            override fun onChanged(resource: Resource<List<FeedItem>>?) {
                if (resource != null) {
                    when (resource.status) {
                        Resource.State.SUCCESS -> {
                            if (resource.data != null) {
                                // Feed pages are appended after whatever mixedData placed, e.g. a
                                // page of 9 items adds three full rows of three.
                                for (item in resource.data!!)
                                    adapter.getItems().add(item)
                            }
                            adapter.notifyDataSetChanged()
                        }
                        Resource.State.ERROR -> ViewUtils.showToast(resource.msg)
                    }
                    // Cleared for every non-null result, errors included, so isLoading reports
                    // false and LoadMoreHelper may request again.
                    loadingMore = false
                }
            }
        })
    }

    /**
     * Opens search with the keyword and records the click with both analytics services, once as a
     * map and once as Properties.
     */
    private fun search(keyword: String) {
        SearchActivity.openSearchWithKeyword(activity!!, keyword)
        val map = HashMap<String, String>()
        map["kw"] = keyword
        MobclickAgent.onEvent(activity, "gif_search", map)
        val properties = Properties()
        properties.setProperty("hotword", keyword)
        StatService.trackCustomKVEvent(GifApplication.getInstance(), "热搜词点击", properties)
    }

    companion object {
        private val TAG = HomeFragment::class.java.simpleName

        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }

}
