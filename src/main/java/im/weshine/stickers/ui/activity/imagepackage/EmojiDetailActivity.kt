/*
 * Shows one EmojiPackage in a three-column grid: the package as a full-width first row, then its
 * emolist items, a placeholder row and its related items. The companion launchers put an id list
 * and a start position into the Intent, and onCreate copies them into EmojiDetailViewModel before
 * loading. Each successful package result rebuilds the whole adapter list, and favorite results
 * update the package at index 0. Share, favorite and navigation actions come from the package
 * row's listener and act on the package the view model currently holds.
 */
package im.weshine.stickers.ui.activity.imagepackage

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.umeng.analytics.MobclickAgent

import im.weshine.stickers.GifApplication
import im.weshine.stickers.R
import im.weshine.stickers.bean.EmojiPackage
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.bean.ShareContent
import im.weshine.stickers.bean.search.EmojiPackage as SearchEmojiPackage
import im.weshine.stickers.prefs.UserPrefs
import im.weshine.stickers.share.ShareHelper
import im.weshine.stickers.share.ThrowingRunnable
import im.weshine.stickers.ui.activity.BaseActivity
import im.weshine.stickers.ui.activity.emojidetail.EmojiDetailPlaceholder
import im.weshine.stickers.ui.activity.emojidetail.EmojiPackageDelegate
import im.weshine.stickers.ui.activity.emojidetail.RelatedDelegate
import im.weshine.stickers.ui.activity.emojidetail.RelatedTagDelegate
import im.weshine.stickers.ui.activity.searchresult.EmojiPackageViewBinder
import im.weshine.stickers.ui.adapter.AdapterWrapper
import im.weshine.stickers.ui.adapter.ItemListAdapter
import im.weshine.stickers.ui.adapter.emoji.EmojiPackageAdapter
import im.weshine.stickers.ui.dialog.LoginDialog
import im.weshine.stickers.util.StringUtils
import im.weshine.stickers.util.ThreadUtils
import im.weshine.stickers.util.ToastUtils
import im.weshine.stickers.util.ext.ViewUtils
import im.weshine.stickers.viewmodle.EmojiDetailViewModel

import java.net.URLEncoder

import kotlinx.android.synthetic.main.list.*

class EmojiDetailActivity : BaseActivity() {
    companion object {
        private val TAG = EmojiDetailActivity::class.java.simpleName

        /**
         * Intent extra keys, exposed through getPositionKey and getIdsKey so callers and onCreate
         * use the same names.
         */
        private var EXTRA_POSITION = "position"
        private var EXTRA_IDS = "ids"

        fun getPositionKey() = EXTRA_POSITION
        fun getIdsKey() = EXTRA_IDS

        /**
         * Copies ids into an ArrayList because putStringArrayListExtra accepts only that type;
         * position is the index into ids that the view model starts from.
         */
        fun startWithIds(
            context: Context,
            position: Int,
            ids: List<String>
        ) {
            val intent = Intent(context, EmojiDetailActivity::class.java)
            val arrayList = ArrayList<String>()
            arrayList.addAll(ids)
            intent.putStringArrayListExtra(getIdsKey(), arrayList)
            intent.putExtra(getPositionKey(), position)
            context.startActivity(intent)
        }

        /**
         * Single-id launch: a one-element id list with position 0.
         */
        fun startWithId(context: Context, id: String) {
            val intent = Intent(context, EmojiDetailActivity::class.java)
            val arrayList = arrayListOf<String>()
            arrayList.add(id)
            intent.putStringArrayListExtra(getIdsKey(), arrayList)
            intent.putExtra(getPositionKey(), 0)
            context.startActivity(intent)
        }
    }

    private lateinit var viewModel: EmojiDetailViewModel

    private val adapter = ItemListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.list)

        // ViewModelProviders keeps the same view model across configuration changes, so these
        // assignments overwrite its position and ids from the Intent on every onCreate.
        viewModel = ViewModelProviders.of(this).get(EmojiDetailViewModel::class.java)
        viewModel.position = intent.getIntExtra(getPositionKey(), 0)
        // getStringArrayListExtra returns null when the extra is missing, which leaves ids null.
        viewModel.ids = intent.getStringArrayListExtra(getIdsKey())

        initRecyclerView()
        observeViewModel()

        // The load runs only after position and ids are set and the observers that consume its
        // result are attached.
        viewModel.loadEmojiPackage()
    }

    private val mAdapter: EmojiPackageAdapter by lazy { EmojiPackageAdapter(this) }
    private val mWrapper: AdapterWrapper by lazy { AdapterWrapper(mAdapter, this) }

    private fun initRecyclerView() {
        val gridLayoutManager = GridLayoutManager(this, 3)

        recycleView.layoutManager = gridLayoutManager
        // Span sizes read adapter.items, so they follow the order built in the package observer:
        // the package, the placeholder and SearchEmojiPackage rows span all 3 columns, and every
        // other item, such as an emolist entry or a Related, takes one column.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val item = adapter.items[position]
                return if (item is EmojiPackage || item is EmojiDetailPlaceholder ||
                    item is SearchEmojiPackage
                ) {
                    3
                } else {
                    1
                }
            }
        }
        recycleView.addItemDecoration(
            GridSpacingDecoration(3, ViewUtils.getPixelOffset(R.dimen.gridSpacing), true)
        )

        // Each item class gets its own delegate; the package row's buttons map to the platform
        // strings passed to share, and next and previous move the view model through its id list.
        adapter.register(EmojiPackage::class.java, EmojiPackageDelegate(object : EmojiPackageDelegate.EmojiPackageListener {
            override fun onDownload() {
                share("DownloadImage")
            }

            override fun onShareQq() {
                share("QQ")
            }

            override fun onShareWx() {
                share("WeChatSession")
            }

            override fun onOpenLiteApp() {
                share("small_program")
            }

            override fun onNext() {
                viewModel.nextEmoji()
            }

            override fun onPrevious() {
                viewModel.previousEmoji()
            }

            override fun onCollect() {
                onFavoriteClicked()
            }

            override fun onChangeText(ep: EmojiPackage) {
                // The image URL is percent-encoded with UTF-8 so its own '/', '?' or '&' cannot
                // break the mini-program query string that carries height, width and pic.
                ShareHelper.launchMiniProgram("/pages/emoji-add-text/detail/detail?h=${ep.emoji.height}&pic=${URLEncoder.encode(ep.emoji.url, "UTF-8")}&w=${ep.emoji.width}")
            }
        }))
        adapter.register(SearchEmojiPackage::class.java, EmojiPackageViewBinder {
            ImagePackageActivity.start(this, it.id, it.name, it.summary)
        })
        adapter.register(EmojiDetailPlaceholder::class.java, RelatedTagDelegate())
        // Choosing a related item replaces the navigation list with that single id at position 0
        // and reloads, so the observer rebuilds the whole screen for it.
        adapter.register(EmojiPackage.Related::class.java, RelatedDelegate {
            viewModel.position = 0
            viewModel.ids = listOf(it.id)
            viewModel.loadEmojiPackage()
        })
        recycleView.adapter = adapter

        mWrapper.addHeaderView(layoutInflater.inflate(R.layout.head_gif_detail, null))

        textTitle.text = GifApplication.getInstance().getString(R.string.emoji_detail)
    }

    // Without an access token a login dialog is shown and the toggle runs only after a successful
    // login, through ThreadUtils.runOnMainThread; cancel and failure leave the favorite unchanged.
    private fun onFavoriteClicked() {
        if (StringUtils.isNullOrEmpty(UserPrefs.getAccessToken())) {
            val loginDialog = LoginDialog()
            loginDialog.setCallback(object : LoginDialog.LoginCallback {
                override fun onCancel() {

                }

                override fun onLoginSuccess() {
                    ThreadUtils.runOnMainThread(object : ThrowingRunnable() {
                        override fun execute() {
                            viewModel.toggleFavorite()
                        }
                    })
                }

                override fun onLoginFailure() {

                }
            })

            loginDialog.show(supportFragmentManager, "")
        } else {
            viewModel.toggleFavorite()
        }

    }

    private fun observeViewModel() {
        // Null results are ignored, and only SUCCESS and ERROR are handled. A package with 4
        // emolist items and 5 relateds becomes items 0 (package), 1–4 (emolist), 5 (placeholder)
        // and 6–10 (relateds).
        viewModel.emojiPackageLiveData.observe(this, Observer {
            it ?: return@Observer

            when (it.status) {
                Resource.State.SUCCESS -> {
                    it.data?.let { emojiPackage ->
                        adapter.items.clear()
                        adapter.items.add(emojiPackage)
                        emojiPackage.emolist?.let { emolist -> adapter.items.addAll(emolist) }
                        adapter.items.add(EmojiDetailPlaceholder())
                        adapter.items.addAll(emojiPackage.relateds)
                        adapter.notifyDataSetChanged()

                        // Posting the scroll defers it until the view has handled the data change,
                        // so the new list opens at its top.
                        recycleView?.post {
                            recycleView.scrollToPosition(0)
                        }
                    }

                }
                Resource.State.ERROR -> {
                    ToastUtils.showToast(it.msg)
                }
            }
        })

        // The favorite flag is written into the package already held in emojiPackageLiveData, and
        // only row 0 is refreshed with that package as payload; this relies on the package always
        // being item 0.
        viewModel.favoriteLiveData.observe(this, Observer {
            it ?: return@Observer

            when (it.status) {
                Resource.State.SUCCESS -> {
                    it.data?.let { isFavorite ->
                        viewModel.emojiPackageLiveData.value?.let { res ->
                            res.data?.let {
                                it.favorite = if (isFavorite) 1 else 0
                                adapter.notifyItemChanged(0, it)
                            }
                        }
                    }
                }
                Resource.State.ERROR -> {
                    ToastUtils.showToast(it.msg)
                }
            }
        })

        ViewUtils.setOnSafeClickListener(btnBack) {
            finish()
        }
    }

    private fun share(platform: String) {
        // Sharing does nothing until a package with an origin_url has loaded.
        val img = viewModel.emojiPackageLiveData.value?.data?.emoji ?: return
        if (img.origin_url == null) {
            return
        }

        val shareContent = ShareContent()
        shareContent.type = "image"
        // Image and link both point to the original image URL; reportId ties the share to the
        // currently shown id.
        shareContent.image = viewModel.emojiPackageLiveData.value?.data?.emoji?.origin_url
        shareContent.title = ""
        shareContent.link = viewModel.emojiPackageLiveData.value?.data?.emoji?.origin_url
        shareContent.description = ""
        shareContent.platform = platform
        shareContent.reportId = viewModel.currentId
        shareContent.contentType = "image"

        // Analytics event "share" records the platform, the content type and the shared URL before
        // the share itself starts.
        val map = HashMap<String, String>()
        map["shareMethodType"] = shareContent.platform
        map["shareContentType"] = shareContent.type
        map["shareContent"] = shareContent.link
        MobclickAgent.onEvent(this, "share", map)

        ShareHelper.share(this, shareContent)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the favorite state is queried again whenever the user comes
        // back to this screen, including after logging in elsewhere.
        viewModel.checkFavorite()
    }

    // Linear scan for the first Related item; returns -1 when the list has none.
    protected fun findFirstRelatedPosition(): Int {
        for ((i, item) in adapter.items.withIndex()) {
            if (item is EmojiPackage.Related) {
                return i
            }
        }

        return -1
    }


    inner class GridSpacingDecoration(
        private val spanCount: Int,
        private val spacing: Int,
        private val includeEdge: Boolean
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view) // item position
            // Rescanned for each view whose offsets are measured, so spacing always matches the
            // current list.
            val relatedPosition = findFirstRelatedPosition()
            // Rows above the related block get no offsets. When no Related exists, relatedPosition
            // is -1, no position is below it, and itemPosition becomes position + 1.
            if (position < relatedPosition) {
                // items before the related list get no spacing
                outRect.left = 0
                outRect.right = 0
                outRect.top = 0
                outRect.bottom = 0

                return
            }

            // Columns are counted from the first related item, not from adapter index 0. With
            // relatedPosition 6, position 8 gives itemPosition 2 and column 2.
            val itemPosition = position - relatedPosition
            val column = itemPosition % spanCount // item column

            if (includeEdge) {
                // Integer math splits spacing so the outer edges and each gap between neighbors
                // all equal spacing. With spacing 12, columns 0/1/2 get left 12/8/4 and right
                // 4/8/12, so each gap is 4 + 8 = 12.
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount

                // Only the first related row gets a top offset; later rows are separated by the
                // bottom offsets above them.
                if (itemPosition < spanCount) { // top edge
                    outRect.top = spacing
                }
                outRect.bottom = spacing // item bottom
            } else {
                // Without edges the outer sides stay at 0. With spacing 12, columns 0/1/2 get left
                // 0/4/8 and right 8/4/0, so each inner gap is 8 + 4 = 12.
                outRect.left = column * spacing / spanCount
                outRect.right =
                    spacing - (column + 1) * spacing / spanCount
                if (itemPosition < spanCount) { // top edge
                    outRect.top = spacing // item top
                }
                outRect.bottom = spacing // item bottom
            }
        }
    }
}
