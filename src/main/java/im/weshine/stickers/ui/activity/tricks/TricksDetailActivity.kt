/*
 * Shows one trick's detail: the id and name from the launching intent go into a view model, which
 * is asked to load the detail, and the observed result decides whether its URL is shown as an
 * image or played as video. Both paths inflate their own layout into the single view stub, so only
 * one of them can take effect on a screen. The video player is looked up by id whenever it is
 * needed, and whether it exists decides if pause, resume and back handling touch it. The download
 * button passes the id, name and description on to ImagePackageActivity.
 */
package im.weshine.stickers.ui.activity.tricks

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView

import cn.jzvd.JZUtils
import cn.jzvd.JZVideoPlayer
import cn.jzvd.JZVideoPlayerStandard

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder

import im.weshine.stickers.R
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.ui.activity.BaseActivity
import im.weshine.stickers.ui.activity.imagepackage.ImagePackageActivity
import im.weshine.stickers.util.ScreenUtils
import im.weshine.stickers.util.ToastUtils
import im.weshine.stickers.util.ext.setOnSafeClickListener
import im.weshine.stickers.viewmodle.TricksDetailViewModel

import java.util.LinkedHashMap

class TricksDetailActivity : BaseActivity() {

    /**
     * Set in initData, which onCreate runs before registerEvents, so the observer and click
     * handlers always find it set.
     */
    private lateinit var viewModel: TricksDetailViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tricks_detail)
        initData()
        registerEvents()
    }

    private fun initData() {
        viewModel = ViewModelProviders.of(this).get(TricksDetailViewModel::class.java)
        // Missing extras leave id and tricksName null.
        viewModel.id = intent?.getStringExtra(KEY_ID)
        viewModel.tricksName = intent?.getStringExtra(KEY_NAME)

        val textTitle: TextView = findViewById(R.id.textTitle)
        // The title shows the name extra as given; a null name leaves the text empty.
        textTitle.text = viewModel.tricksName

        // Loading starts before the observer is registered, but LiveData hands its latest value to
        // an observer once it becomes active, so an early result is still seen.
        viewModel.loadDetail()
    }

    private fun registerEvents() {
        viewModel.detailData.observe(this@TricksDetailActivity, Observer {
            if (it != null) {
                when (it.status) {
                    Resource.State.SUCCESS -> {
                        it.data?.let {
                            it.url?.let {
                                // The choice is a substring test, not an extension check. For
                                // example, "a/b.gif" goes to showImage and "a/b.mp4" goes to
                                // playVideo, and a URL holding ".jpg" anywhere, even in a query,
                                // counts as an image.
                                if (it.contains(".png") || it.contains(".gif") || it.contains(".jpg")) {
                                    showImage(it)
                                } else {
                                    playVideo(it)
                                }
                            }
                        }
                    }
                    Resource.State.ERROR -> ToastUtils.showToast(it.msg)
                    // Loading changes nothing on screen.
                    Resource.State.LOADING -> {
                    }
                }
            }
        })
        val btnBack: ImageView = findViewById(R.id.btnBack)
        btnBack.setOnSafeClickListener {
            finish()
        }

        val btnDownload: TextView = findViewById(R.id.btnDownload)
        btnDownload.setOnSafeClickListener {
            // Nothing happens without an id. With an id present, the name extra must also be
            // present, because tricksName is forced non-null.
            viewModel.id?.let { id ->
                ImagePackageActivity.start(
                    this,
                    id,
                    viewModel.tricksName!!,
                    intent?.getStringExtra(KEY_DESC)
                )
            }
        }
    }

    private fun playVideo(url: String) {
        // Setup runs only while the player view is absent, so a later success after the stub was
        // inflated does nothing.
        if (findViewById<JZVideoPlayerStandard>(R.id.videoView) == null) {
            val viewStub = findViewById<ViewStub>(R.id.viewStub)
            viewStub.layoutResource = R.layout.tricks_part_video
            viewStub.inflate()

            // The player takes an array of a URL map and a flag. The map holds one labelled entry,
            // and index 0 picks that first entry both for setup and for the start check below.
            val urls = LinkedHashMap<String, String>()
            urls["高清"] = url
            val dataSource = arrayOf<Any>(urls, true)
            findViewById<JZVideoPlayerStandard>(R.id.videoView)?.setUp(
                dataSource,
                0,
                0,
                ""
            )
            // Sources starting with "file" or "/" always start at once. Other sources reach
            // showWifiDialog() only off Wi-Fi, before the Wi-Fi tip has been shown.
            if (!JZUtils.getCurrentFromDataSource(dataSource, 0).toString().startsWith("file")
                && !JZUtils.getCurrentFromDataSource(dataSource, 0).toString().startsWith("/")
                && !JZUtils.isWifiConnected(this@TricksDetailActivity)
                && !JZVideoPlayer.WIFI_TIP_DIALOG_SHOWED
            ) {
                findViewById<JZVideoPlayerStandard>(R.id.videoView)?.showWifiDialog()
            } else {
                findViewById<JZVideoPlayerStandard>(R.id.videoView)?.startVideo()
            }
        }
    }

    private fun showImage(url: String) {
        val viewStub = findViewById<ViewStub>(R.id.viewStub)
        viewStub.layoutResource = R.layout.tricks_part_image
        viewStub.inflate()

        val imageRequest =
            ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build()

        val controller =
            Fresco.newDraweeControllerBuilder().setOldController(findViewById<SimpleDraweeView>(R.id.image)?.controller)
                .setControllerListener(object : BaseControllerListener<ImageInfo>() {
                    override fun onFinalImageSet(
                        id: String,
                        imageInfo: ImageInfo?,
                        animatable: Animatable?
                    ) {
                        // With no image info, the view keeps its inflated size.
                        if (imageInfo == null) {
                            return
                        }
                        val imageHeight: Int = imageInfo.height
                        val imageWidth: Int = imageInfo.width
                        val imageView: SimpleDraweeView? = findViewById(R.id.image)
                        val layoutParams = imageView?.layoutParams
                        layoutParams?.width = ScreenUtils.screenWidth
                        // Height follows the image's aspect ratio at full screen width: a 500 by
                        // 250 image on a 1080-pixel-wide screen gets 1080 * 250 / 500 = 540
                        // pixels. The float division keeps the fraction until the final
                        // truncation.
                        layoutParams?.height =
                            (ScreenUtils.screenWidth * imageHeight / imageWidth.toFloat()).toInt()
                        imageView?.layoutParams = layoutParams

                    }

                    override fun onIntermediateImageSet(
                        id: String,
                        imageInfo: ImageInfo?
                    ) {
                        //not needed
                    }

                    override fun onFailure(
                        id: String,
                        throwable: Throwable
                    ) {
                        // A failed load is only printed, so the image view stays empty and no
                        // message is shown.
                        throwable.printStackTrace()
                    }

                })
                .setImageRequest(imageRequest)
                .build()
        findViewById<SimpleDraweeView>(R.id.image)?.controller = controller
    }

    /**
     * release() runs before super.onPause and startVideo() after super.onResume. Both are skipped when no player
     * was inflated.
     */
    override fun onPause() {
        findViewById<JZVideoPlayerStandard>(R.id.videoView)?.release()
        super.onPause()

    }

    override fun onResume() {
        super.onResume()
        findViewById<JZVideoPlayerStandard>(R.id.videoView)?.startVideo()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back is consumed when the player exists and leaves full screen.
        if (findViewById<JZVideoPlayerStandard>(R.id.videoView) != null && JZVideoPlayer.backPress()) {
            return
        }
        super.onBackPressed()
    }

    companion object {
        private val TAG = TricksDetailActivity::class.java.simpleName
        /**
         * These are the keys for the extras that start() writes; initData reads KEY_ID and
         * KEY_NAME, and the download button reads KEY_DESC.
         */
        private const val KEY_ID = "id"
        private const val KEY_NAME = "name"
        private const val KEY_URL = "url"
        private const val KEY_DESC = "desc"

        /**
         * The name is non-null here, which lets the download button's forced read of tricksName
         * succeed when the activity is started this way; url may be null.
         */
        fun start(context: Context, id: String, name: String, url: String?, desc: String) {
            val starter = Intent(context, TricksDetailActivity::class.java)
            starter.putExtra(KEY_ID, id)
            starter.putExtra(KEY_NAME, name)
            starter.putExtra(KEY_URL, url).putExtra(KEY_DESC, desc)
            context.startActivity(starter)
        }
    }

}
