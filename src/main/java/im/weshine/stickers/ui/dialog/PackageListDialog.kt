/*
 * Shows a dialog that pages horizontally through a list of emoji images held in an activity-scoped
 * EmojiListViewModel, and lets the user share, download, favorite or open the current image. The
 * view model's position decides which item is current. The arrow buttons and the scroll listener
 * write it through selectPosition, and the position observer updates the counter text and scrolls
 * the list to it. Every share, collect and detail action reads the item at that position from
 * emojiListData. Showing and dismissing run slide animations on mAnimContainer, and the dialog
 * only really closes when the out animation ends.
 */
package im.weshine.stickers.ui.dialog

import android.app.Dialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.umeng.analytics.MobclickAgent
import im.weshine.stickers.GifApplication
import im.weshine.stickers.R
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.bean.ShareContent
import im.weshine.stickers.prefs.UserPrefs
import im.weshine.stickers.share.ShareHelper
import im.weshine.stickers.share.ThrowingRunnable
import im.weshine.stickers.ui.activity.imagepackage.EmojiDetailActivity
import im.weshine.stickers.ui.adapter.emoji.BigEmojiAdapter
import im.weshine.stickers.util.StringUtils
import im.weshine.stickers.util.ThreadUtils
import im.weshine.stickers.util.ToastUtils
import im.weshine.stickers.util.ext.ViewUtils
import im.weshine.stickers.viewmodle.EmojiListViewModel
import java.util.HashMap

class PackageListDialog : BaseDialogFragment() {

    /**
     * Taken from the activity in onCreate, so it shares list data and position with the hosting
     * screen. It must be set before setupClickListeners runs.
     */
    private lateinit var viewModel: EmojiListViewModel

    /**
     * True while either slide animation runs. dismiss() ignores calls while it is set, so a second
     * dismiss during the out animation does not restart it.
     */
    private var animating: Boolean = false
    /**
     * Makes a fling settle on exactly one item, so the first visible position is the item being
     * shown.
     */
    private val snapHelper by lazy { PagerSnapHelper() }
    private val mAdapter by lazy {
        BigEmojiAdapter(context)
    }

    private val mScrollListener by lazy {
        object : RecyclerView.OnScrollListener() {

            /**
             * Cleared on every scroll state change, so onScrolled stops selecting once a drag or
             * fling begins. The idle callback selects the final position and then turns it back
             * on. Scrolls that report no state change keep updating the selection from onScrolled.
             */
            private var selectOnScroll = true
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                selectOnScroll = false
                // After a drag or fling, the selection comes from here, once the list has come to
                // rest.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ThreadUtils.runOnMainThread(object : ThrowingRunnable() {
                        override fun execute() {
                            val position = layoutManager.findFirstVisibleItemPosition()

                            viewModel.selectPosition(position)
                            selectOnScroll = true
                        }

                    })
                }
            }

            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                if (selectOnScroll) {
                    val position = layoutManager.findFirstVisibleItemPosition()
                    viewModel.selectPosition(position)
                }
                super.onScrolled(recyclerView, dx, dy)

            }
        }
    }

    private val layoutManager by lazy {
        LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    /**
     * Loaded with the application context when the fragment is constructed, so they do not depend
     * on the fragment being attached.
     */
    private val outAnimation: Animation = AnimationUtils.loadAnimation(GifApplication.getInstance(), R.anim.dialog_out_up)
    private val inAnimation: Animation = AnimationUtils.loadAnimation(GifApplication.getInstance(), R.anim.dialog_in_up)

    init {
        outAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
            }

            // The end of the out animation is what actually closes the dialog. It hides the
            // container and calls the base dismiss, bypassing the animated override below.
            override fun onAnimationEnd(animation: Animation) {
                animating = false
                view?.findViewById<RelativeLayout>(R.id.mAnimContainer)?.visibility = View.GONE
                super@PackageListDialog.dismiss()
            }

            override fun onAnimationStart(animation: Animation) {
                animating = true
            }
        })
        inAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                animating = false
            }

            override fun onAnimationStart(animation: Animation) {
                animating = true

            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Matches the host window: the bit-and keeps only FLAG_FULLSCREEN, so the full-screen
        // style is chosen exactly when the activity window has that flag set.
        if (((activity?.window?.attributes?.flags ?: 0) and WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            setStyle(STYLE_NORMAL, R.style.MDialog_Fullscreen)
        } else
            setStyle(STYLE_NORMAL, R.style.MDialog)
        viewModel = ViewModelProviders.of(requireActivity())[EmojiListViewModel::class.java]
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_package_list, container)
        view?.let {
            // Clicking anywhere on the root dismisses the dialog. mAnimContainer swallows its own
            // clicks, so only taps outside the content close it.
            ViewUtils.setOnSafeClickListener(it) {
                this@PackageListDialog.dismiss()
            }
        }
        // Deferred with post because the fragment's view property is only set after onCreateView
        // returns, and every lookup in setupClickListeners goes through it.
        view?.post {
            setupClickListeners()
        }
        return view
    }

    private fun setupClickListeners() {
        view?.findViewById<ImageView>(R.id.btn_close)?.let {
            ViewUtils.setOnSafeClickListener(it) {
                this@PackageListDialog.dismiss()
            }
        }
        // Each share button passes a platform key string to shareToPlatform, which also closes the
        // dialog afterwards.
        view?.findViewById<TextView>(R.id.btnDownload)?.let {
            ViewUtils.setOnSafeClickListener(it) {
                shareToPlatform("DownloadImage")
            }

        }
        view?.findViewById<TextView>(R.id.btnQQ)?.let {
            ViewUtils.setOnSafeClickListener(it) {
                shareToPlatform("QQ")
            }

        }
        view?.findViewById<TextView>(R.id.btnWechat)?.let {
            ViewUtils.setOnSafeClickListener(it) {
                shareToPlatform("WeChatSession")
            }

        }
        view?.findViewById<TextView>(R.id.btnSP)?.let {
            ViewUtils.setOnSafeClickListener(it) {
                shareToPlatform("small_program")
            }
        }

        view?.findViewById<TextView>(R.id.btnCollect)?.let {
            ViewUtils.setOnSafeClickListener(it) {
                // Without an access token, the favorite toggle waits for a LoginDialog. On success
                // it toggles and then refreshes the favorite state; the failure and cancel
                // callbacks do nothing.
                if (StringUtils.isNullOrEmpty(UserPrefs.getAccessToken())) {
                    val loginDialog = LoginDialog()
                    loginDialog.setCallback(object : LoginDialog.LoginCallback {

                        override fun onLoginSuccess() {
                            ThreadUtils.runOnMainThread(object : ThrowingRunnable() {
                                override fun execute() {
                                    viewModel.toggleFavorite(1)
                                    viewModel.refreshFavoriteState()
                                }
                            })
                        }

                        override fun onLoginFailure() {
                        }

                        override fun onCancel() {
                        }
                    })
                    loginDialog.show(fragmentManager, "")
                } else {
                    viewModel.toggleFavorite(1)
                }

            }

        }


        view?.findViewById<TextView>(R.id.btnRelation)?.let {
            ViewUtils.setOnSafeClickListener(it) {
                // Opens the detail screen for the id of the item at the current position, then
                // dismisses.
                EmojiDetailActivity.startWithId(requireActivity(), viewModel.emojiListData.value?.data?.list?.get(viewModel.position.value!!)?.id.toString())
                this@PackageListDialog.dismiss()
            }
        }

        mAdapter.setOnImageClickListener(object : BigEmojiAdapter.OnBigEmojiClickListener {
            // The clicked position argument is not used. The item comes from the view model's
            // current position, which the scroll listener keeps in step with the visible page.
            override fun onItemClick(position: Int) {
                EmojiDetailActivity.startWithId(requireActivity(), viewModel.emojiListData.value?.data?.list?.get(viewModel.position.value!!)?.id.toString())
                this@PackageListDialog.dismiss()
            }
        })

        // Swallows clicks so they do not reach the root view, which dismisses the dialog
        view?.findViewById<RelativeLayout>(R.id.mAnimContainer)?.let {
            ViewUtils.setOnSafeClickListener(it) {

            }
        }

        view?.findViewById<RecyclerView>(R.id.recycleView)?.layoutManager = layoutManager
        view?.findViewById<RecyclerView>(R.id.recycleView)?.adapter = mAdapter

        view?.findViewById<ImageView>(R.id.btn_next)?.let {
            ViewUtils.setOnSafeClickListener(it) {
                // Steps are bounded by count. With count 5 and position 4, the next position 5
                // fails count > 5 and nothing happens. Going backward stops at 0 in the same way.
                val position = viewModel.position.value!! + 1
                if (viewModel.count > position) {
                    viewModel.selectPosition(position)
                }
            }
        }
        view?.findViewById<ImageView>(R.id.btn_forward)?.let {
            ViewUtils.setOnSafeClickListener(it) {
                val position = viewModel.position.value!! - 1
                if (position >= 0) {
                    viewModel.selectPosition(position)
                }
            }
        }
        snapHelper.attachToRecyclerView(view?.findViewById(R.id.recycleView))

        viewModel.emojiListData.observe(this, Observer {
            it?.run {
                // On success the adapter gets a copy of the list made with toList. An error shows
                // the message, and loading changes nothing.
                when (status) {
                    Resource.State.SUCCESS -> {

                        this.data?.let { emojiList ->
                            mAdapter.setImages(emojiList.list.toList())
                        }


                    }
                    Resource.State.ERROR -> {
                        ToastUtils.showToast(msg)
                    }
                    Resource.State.LOADING -> {

                    }
                }
            }
        })
        viewModel.collectStatus.observe(this, Observer {
            it?.run {
                when (status) {
                    Resource.State.SUCCESS -> {
                        // data is the favorite flag, and the collect button's selected state
                        // mirrors it.
                        data?.let {
                            view?.findViewById<TextView>(R.id.btnCollect)?.isSelected = it

                        }


                    }

                    Resource.State.ERROR -> {
                        ToastUtils.showToast(msg)
                    }
                    Resource.State.LOADING -> {

                    }
                }
            }
        })

        view?.findViewById<RecyclerView>(R.id.recycleView)?.addOnScrollListener(mScrollListener)
        viewModel.position.observe(this, Observer {
            it?.run {
                // Shows a one-based counter, so position 2 of 7 displays "3/7". It then scrolls
                // the list to that position, which is how arrow clicks and other selectPosition
                // calls move the pages.
                view!!.findViewById<TextView>(R.id.textCount).text = String.format("%d/%d", it + 1, viewModel.count)
                view?.findViewById<RecyclerView>(R.id.recycleView)?.scrollToPosition(this)
            }
        })

    }

    private fun shareToPlatform(platform: String) {
        // Nothing is shared when the current item has no origin_url. The same URL is used as both
        // image and link, and the item's id becomes the report id.
        viewModel.emojiListData.value?.data?.list?.get(viewModel.position.value!!)?.images?.origin_url?.let {
            val content = ShareContent()
            content.type = "image"
            content.image = viewModel.emojiListData.value?.data?.list?.get(viewModel.position.value!!)?.images?.origin_url
            content.title = ""
            content.link = viewModel.emojiListData.value?.data?.list?.get(viewModel.position.value!!)?.images?.origin_url
            content.description = ""
            content.platform = platform

            content.reportId = viewModel.emojiListData.value?.data?.list?.get(viewModel.position.value!!)?.id
            content.contentType = "image"

            // The analytics event "share" records the platform key, the content type and the URL
            // before the content is handed to ShareHelper.
            val map = HashMap<String, String>()
            map.put("shareMethodType", content.platform)
            map.put("shareContentType", content.type)
            map.put("shareContent", content.link)
            MobclickAgent.onEvent(context, "share", map)

            ShareHelper.share(activity, content)

        }
        // Runs whether or not anything was shared. It calls the base dismiss directly, so the
        // dialog closes without the out animation.
        super.dismiss()
    }


    /**
     * The in animation starts after the base show, on the main thread. inAnimation's listener then
     * holds animating true for its duration.
     */
    override fun show(manager: FragmentManager, tag: String) {
        super.show(manager, tag)
        // Needs the dialog's view to exist by the time this runs; view!! throws otherwise.
        ThreadUtils.runOnMainThread(object : ThrowingRunnable() {
            override fun execute() {
                view!!.findViewById<RelativeLayout>(R.id.mAnimContainer).visibility = View.VISIBLE
                view!!.findViewById<RelativeLayout>(R.id.mAnimContainer).startAnimation(inAnimation)
            }
        })
    }

    /**
     * Only starts the out animation; the dialog closes in the listener's onAnimationEnd. While
     * animating is true, including during the in animation, the call does nothing, so a dismissal
     * requested while the dialog slides in is dropped.
     */
    override fun dismiss() {
        if (!animating) {
            view?.findViewById<RelativeLayout>(R.id.mAnimContainer)?.startAnimation(outAnimation)
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
