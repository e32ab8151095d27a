/*
 * Shows one sticker package as a single list: the EmojiList itself as a full-width header at index
 * 0, followed by its images in a three-column grid. onCreate reads the package id from the
 * launching intent and starts the load. It registers the binders and grid layout, then observes
 * the view model's LiveData. A successful load appends the header and images. Favourite results
 * update the cached flag and redraw the header. Tapping an image opens the detail screen with
 * every image id. Collecting needs a stored access token, and a login dialog is shown first when
 * it is empty.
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

import im.weshine.stickers.R
import im.weshine.stickers.bean.EmojiList
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.share.ThrowingRunnable
import im.weshine.stickers.prefs.UserPrefs
import im.weshine.stickers.ui.activity.BaseActivity
import im.weshine.stickers.ui.adapter.ItemListAdapter
import im.weshine.stickers.ui.dialog.LoginDialog
import im.weshine.stickers.util.StringUtils
import im.weshine.stickers.util.ThreadUtils
import im.weshine.stickers.util.ToastUtils
import im.weshine.stickers.util.ext.setOnSafeClickListener
import im.weshine.stickers.viewmodle.EmojiListViewModel
import kotlinx.android.synthetic.main.activity_image_package.*

class ImagePackageActivity : BaseActivity() {
    // Assigned in onCreate before initData and registerEvents run, and both of them use it.
    private lateinit var viewModel: EmojiListViewModel
    private val adapter = ItemListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_package)
        viewModel = ViewModelProviders.of(this)[EmojiListViewModel::class.java]

        initData()
        registerEvents()
    }

    private fun initData() {
        viewModel.mediaId = intent?.getStringExtra("package_id")
        viewModel.loadEmojiList()

        adapter.register(ImagePackageItem::class.java, ImagePackageBinder())
        adapter.register(EmojiList::class.java, PackageHeaderBinder(object : PackageHeaderBinder.HeaderListener {
            override fun onDownloadAll() {
                viewModel.downloadAll()
            }

            override fun onCollect() {
                collectPackage()
            }
        }))
        adapter.register(EmojiList.Image::class.java, ImageItemBinder {
            // The header sits at index 0, so an image's place in the package list is its adapter
            // index minus one. For example, the third image is at adapter index 3 and becomes 2.
            val index = adapter.items.indexOf(it)
            viewModel.selectPosition(index - 1)
            // The position handed to the detail screen is read back from the view model after
            // selectPosition, not taken from index - 1.
            val emojiPosition = viewModel.position.value!!
            // The ids are collected in package order, so the detail screen can page through the
            // whole package starting at emojiPosition.
            val emojiList = viewModel.emojiListData.value!!.data!!.list!!
            val emojiIds = arrayListOf<String>()
            for (emoji in emojiList) {
                emojiIds.add(emoji.id)
            }
            EmojiDetailActivity.startWithIds(this, emojiPosition, emojiIds)
        })
        val layoutManager = GridLayoutManager(this, 3)
        recycleView?.layoutManager = layoutManager
        // The header and package items span all three columns. Images take one span each, so they
        // fill three to a row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val item = adapter.items[position]
                return if (item is EmojiList || item is ImagePackageItem) {
                    3
                } else {
                    1
                }
            }
        }

        val space = 10
        // ItemDecoration offsets are in pixels, so this spacing is a fixed 10 px and is not scaled
        // for screen density.
        recycleView.addItemDecoration(GridSpacingDecoration(3, space, true))

        recycleView?.adapter = adapter
    }

    private fun registerEvents() {
        // On success, the header is appended first and then the images. The header landing at
        // index 0 is what the click handler's minus one and the spacing decoration both depend on.
        viewModel.emojiListData.observe(this, Observer {
            it?.let {
                when (it.status) {
                    Resource.State.SUCCESS -> {
                        val data = it.data
                        data?.let {
                            adapter.items.add(it)
                            adapter.items.addAll(it.list!!)
                            adapter.notifyDataSetChanged()

                            textTitle.text = data.name
                        }
                    }
                    Resource.State.ERROR -> ToastUtils.showToast(it.msg)
                    Resource.State.LOADING -> {

                    }
                }
            }
        })

        // A favourite result is written into the cached EmojiList as 1 or 0. Item 0, the header
        // whose binder reads favorite, is then redrawn.
        viewModel.favoriteStatus.observe(this, Observer {
            it?.let {
                when (it.status) {
                    Resource.State.SUCCESS -> {
                        it.data?.let {
                            val isFavorite = it
                            viewModel.emojiListData.value?.let {
                                it.data?.let {
                                    it.favorite = if (isFavorite) 1 else 0

                                    if (adapter.items.size > 0) {
                                        adapter.notifyItemChanged(0)
                                    }
                                }

                            }
                        }
                    }
                    Resource.State.ERROR -> ToastUtils.showToast(it.msg)
                    Resource.State.LOADING -> {

                    }
                }
            }
        })
        btnBack.setOnSafeClickListener {
            finish()
        }
    }

    // With no access token stored, the toggle only happens after the login dialog reports success.
    // Otherwise it is called straight away.
    private fun collectPackage() {
        if (StringUtils.isNullOrEmpty(UserPrefs.getAccessToken())) {
            val loginDialog = LoginDialog()
            loginDialog.setCallback(object : LoginDialog.LoginCallback {
                override fun onLoginSuccess() {
                    // The toggle after login is posted through ThreadUtils.runOnMainThread rather
                    // than being called directly in the callback.
                    ThreadUtils.runOnMainThread(object : ThrowingRunnable() {
                        override fun execute() {
                            viewModel.toggleFavorite(0)
                        }
                    })
                }

                override fun onCancel() {
                }

                override fun onLoginFailure() {
                }
            })
            loginDialog.show(supportFragmentManager, "")

        } else {
            viewModel.toggleFavorite(0)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the first one right after onCreate.
        viewModel.refreshFavoriteState()
    }

    inner class GridSpacingDecoration(
            private val spanCount: Int,
            private val spacing: Int,
            private val includeEdge: Boolean
    ) : RecyclerView.ItemDecoration() {
        /**
         * With three columns, spacing 10 and includeEdge set, integer division gives left/right
         * offsets of 10/3, 7/6 and 4/10 for the three columns. Each inner gap therefore sums to
         * 10, the outer edges get 10, and only the first image row also gets a top offset.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // Position 0 is the header; the grid starts after it
            if (position != 0) {
                // The column is counted from position - 1 because the header shifts the grid by
                // one. This assumes every item after position 0 is a one-span image.
                val column = (position - 1) % spanCount

                if (includeEdge) {
                    outRect.left = spacing - column * spacing / spanCount
                    outRect.right = (column + 1) * spacing / spanCount
                    if (position - 1 < spanCount) {
                        outRect.top = spacing
                    }
                    outRect.bottom = spacing
                } else {
                    outRect.left = column * spacing / spanCount
                    outRect.right = spacing - (column + 1) * spacing / spanCount
                    if (position - 1 < spanCount) {
                        outRect.top = spacing
                    }
                    outRect.bottom = spacing
                }
            } else {
                outRect.left = 0
                outRect.right = 0
                outRect.top = 0
                outRect.bottom = 0
            }
        }
    }

    companion object Launcher {
        private val TAG: String = ImagePackageActivity::class.java.simpleName

        /**
         * The activity reads package_id back in initData. The name and description are sent as
         * extras in the same intent.
         */
        fun start(context: Context, id: String, name: String, des: String?) {
            val intent = Intent(context, ImagePackageActivity::class.java)
            intent.putExtra("package_id", id)
                    .putExtra("package_name", name)
                    .putExtra("package_des", des)
            context.startActivity(intent)
        }
    }
}
