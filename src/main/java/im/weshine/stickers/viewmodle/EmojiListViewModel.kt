/*
 * Backs a sticker-pack detail screen: it loads the pack's item list together with the pack's
 * favorite state, tracks which item is shown, toggles favorites for the pack or the current gif,
 * and saves every item to local storage. mediaId must be set before loadEmojiList.
 * requestEmojiList then sets count, which bounds selectPosition and downloadAll. Pack state flows
 * through favoriteStatus and per-item state through collectStatus. toggleFavorite and
 * refreshFavoriteState both save a prior value in the shared isFavorite field, and network
 * callbacks read it later to build the posted result.
 */
package im.weshine.stickers.viewmodle

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Intent
import android.net.Uri

import com.facebook.binaryresource.FileBinaryResource
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.drawee.backends.pipeline.Fresco

import im.weshine.stickers.GifApplication
import im.weshine.stickers.R
import im.weshine.stickers.bean.BaseBean
import im.weshine.stickers.bean.EmojiList
import im.weshine.stickers.bean.IsFavorite
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.share.ThrowingRunnable
import im.weshine.stickers.net.HttpRequest
import im.weshine.stickers.net.SignedUrlBuilder
import im.weshine.stickers.prefs.UserPrefs
import im.weshine.stickers.util.AppConfig
import im.weshine.stickers.util.DeviceUtils
import im.weshine.stickers.util.FileUtils
import im.weshine.stickers.util.StringUtils
import im.weshine.stickers.util.ThreadUtils
import im.weshine.stickers.util.ToastUtils

import com.google.gson.reflect.TypeToken

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class EmojiListViewModel : ViewModel() {

    /**
     * Moves from loading to success or error only inside loadEmojiList; selectPosition,
     * toggleFavorite and downloadAll read the list from here.
     */
    val emojiListData = MutableLiveData<Resource<EmojiList>>()
    /**
     * Index into the loaded list; init seeds it with 0, which toggleFavorite relies on when it
     * unwraps it with !!.
     */
    val position = MutableLiveData<Int>()
    /**
     * Favorite state of the whole pack (fav_type "emotion"), written by refreshFavoriteState and
     * by pack toggles.
     */
    val favoriteStatus = MutableLiveData<Resource<Boolean>>()
    /**
     * Favorite state of the currently shown gif item, rebuilt from the item's favorite field
     * whenever selectPosition changes items.
     */
    val collectStatus = MutableLiveData<Resource<Boolean>>()

    /**
     * Holds the state captured just before the latest toggle or refresh; add/remove success posts
     * its negation and a failed refresh posts it back unchanged.
     */
    private var isFavorite = false  // 详情有收藏状态
    /**
     * Set only when requestEmojiList succeeds, so it stays 0 until a list has loaded.
     */
    var count = 0  //详情数量
    /**
     * Pack id, sent as "id" for the list request and as "media_id" for the isFavored checks.
     */
    var mediaId: String? = null

    /**
     * Seeding favoriteStatus with SUCCESS lets toggleFavorite run before any refresh has
     * completed.
     */
    init {
        favoriteStatus.value = Resource.success(false)
        collectStatus.value = Resource.success(false)
        position.value = 0
    }

    // 切换当前项
    fun selectPosition(newPosition: Int) {
        val oldPosition = position.value ?: 0
        // While count is 0, before a list loads, every call returns here.
        if (newPosition < 0 || newPosition >= count) return

        // Switching to a different item first saves the outgoing item's state, then rebuilds
        // collectStatus for the new one.
        if (newPosition != oldPosition) {
                // 保存之前项的收藏状态
                emojiListData.value?.data?.list?.get(oldPosition)?.apply {
                // The toggle result is written back into the item being left, so returning to it
                // later restores that state without a request. While a toggle is still loading
                // there is no result, and the item keeps the state it has.
                collectStatus.value?.data?.let { favorite = if (it) 1 else 0 }
            }

            // position changes before collectStatus, so observers of the new index see the
            // matching state right after.
            position.value = newPosition
            // 设置当前项的收藏状态
            val detail = emojiListData.value?.data?.list?.get(newPosition)
            // A missing item counts as favorited; otherwise favorite 0 gives false and any other
            // value gives true, e.g. favorite = 1 → true.
            val state = detail == null || detail.favorite != 0
            collectStatus.value = Resource.success(state)

            // 刷新收藏状态
            refreshFavoriteState()
        } else if (newPosition == 0 && oldPosition == 0) {

            // 恢复当前项的收藏状态
            val detail = emojiListData.value?.data?.list?.get(newPosition)
            // Reached only when index 0 is selected while already at 0, as when the first item is
            // shown after loading; re-selecting any other same index does nothing.
            val state = detail == null || detail.favorite != 0
            collectStatus.value = Resource.success(state)

            // 刷新收藏状态
            refreshFavoriteState()
        }
    }

    /**
     * 收藏
     *
     * @param type 1：gif，其他:表情
     */
    fun toggleFavorite(type: Int) {
        // type 1 takes the current list item's id, collectStatus and "gif"; any other type takes
        // the pack's mediaId, favoriteStatus and "emotion".
        val (mediaId, collectStatus, favType) =
                if (type == 1) Triple(emojiListData.value?.data?.list?.get(position.value!!)?.id, this.collectStatus, "gif")
                else Triple(this.mediaId, favoriteStatus, "emotion")
        // Gif toggles also need favoriteStatus to be SUCCESS, so a pack refresh in loading state
        // blocks both kinds of toggle.
        if (mediaId != null && collectStatus.value?.data != null && favoriteStatus.value?.status == Resource.State.SUCCESS) {
            // The saved value decides the request here, and the callbacks later post its negation
            // as the new state.
            isFavorite = collectStatus.value!!.data!!
            collectStatus.value = Resource.loading()
            // An item that is currently favorited is removed; otherwise it is added.
            if (isFavorite) {
                removeFavorite(mediaId, favType, collectStatus)
            } else {
                addFavorite(mediaId, favType, collectStatus)
            }
        }
    }

    /**
     * 添加收藏
     *
     * @param mediaId  id
     * @param type emotion |gif
     */
    private fun addFavorite(mediaId: String, type: String, collectStatus: MutableLiveData<Resource<Boolean>>) {
        // The create call sends media_id and fav_type as POST form fields on a URL signed by
        // addAuthParams.
        val signedUrl = SignedUrlBuilder("https://api.stickerapp.example/v3.0/favorite/create")
                .addAuthParams()

        // LiveData.setValue must run on the main thread, so every callback below posts through
        // ThreadUtils.runOnMainThread.
        HttpRequest<Any>()
                .addFormField("media_id", mediaId)
                .addFormField("fav_type", type)
                .setMethod("POST")
                .setCallback(object : HttpRequest.Callback<Any> {
                    override fun onError(e: Exception) {
                        ThreadUtils.runOnMainThread(object : ThrowingRunnable() {
                            override fun execute() {
                                // A failure replaces the loading value with an error carrying the
                                // message, or an empty string when the exception has none.
                                collectStatus.value = Resource.error(e.message ?: "")
                            }
                        })
                    }

                    override fun onSuccess(data: Any?, pagination: BaseBean<Any>.Pagination?) {
                        // A null body posts nothing, and the LiveData keeps its loading value.
                        if (data != null) {
                            ThreadUtils.runOnMainThread(object : ThrowingRunnable() {
                                override fun execute() {
                                    // Example: isFavorite false before the call, so success posts
                                    // true and shows the "collect" toast.
                                    collectStatus.value = Resource.success(!isFavorite)
                                    ToastUtils.showToast(GifApplication.getInstance().getString(R.string.collect))
                                }
                            })
                        }
                    }
                })
                .setUrl(signedUrl.buildSignedUrl())
                .execute()
    }

    /**
     * 删除收藏
     *
     * @param mediaId  id
     * @param type emotion |gif
     */
    private fun removeFavorite(mediaId: String, type: String, collectStatus: MutableLiveData<Resource<Boolean>>) {
        // Removal sends the id under the form field "ids" rather than "media_id".
        val signedUrl = SignedUrlBuilder("https://api.stickerapp.example/v3.0/favorite/remove")
                .addAuthParams()

        HttpRequest<Any>()
                .addFormField("ids", mediaId)
                .addFormField("fav_type", type)
                .setMethod("POST")
                .setCallback(object : HttpRequest.Callback<Any> {
                    override fun onError(e: Exception) {
                        ThreadUtils.runOnMainThread(object : ThrowingRunnable() {
                            override fun execute() {
                                collectStatus.value = Resource.error(e.message ?: "")
                            }
                        })
                    }

                    override fun onSuccess(data: Any?, pagination: BaseBean<Any>.Pagination?) {
                        if (data != null) {
                            ThreadUtils.runOnMainThread(object : ThrowingRunnable() {
                                override fun execute() {
                                    // Example: isFavorite true before the call, so success posts
                                    // false and shows the "delete_collect" toast.
                                    collectStatus.value = Resource.success(!isFavorite)
                                    ToastUtils.showToast(GifApplication.getInstance().getString(R.string.delete_collect))
                                }
                            })
                        }
                    }
                })
                .setUrl(signedUrl.buildSignedUrl())
                .execute()
    }

    /**
     * 获取后缀名
     */
    private fun resolveExtension(originUrl: String): String {
        // Takes the text after the last '/', then from its last '.'; when that tail is not a plain
        // ".word", it is cut at the first '!', then '?', then '|'.
        var startIndex: Int

        val ext: String
        if (StringUtils.isNullOrEmpty(originUrl)) {
            // An empty URL, or a last segment with no dot, falls back to ".gif".
            ext = ".gif"
        } else {
            val filename =
                    if (originUrl.contains("/")) {
                        startIndex = originUrl.lastIndexOf('/')
                        // The substring keeps the leading '/', which does not matter because only
                        // the part from the last '.' is used.
                        originUrl.substring(startIndex)
                    } else originUrl

            if (filename.contains(".")) {
                startIndex = filename.lastIndexOf('.')
                val dotExt = filename.substring(startIndex)

                // Example: ".../a/b.jpg!thumb?v=1" gives dotExt ".jpg!thumb?v=1", which fails the
                // pattern; cutting at '!' leaves ".jpg", and the '?' and '|' cuts change nothing.
                ext = if (!Regex("^.\\w+\$").matches(dotExt)) {
                    var endIndex: Int

                    val beforeBang = if (dotExt.contains("!")) {
                        endIndex = dotExt.indexOf('!')
                        dotExt.substring(0, endIndex)
                    } else dotExt

                    val beforeQuery = if (beforeBang.contains("?")) {
                        endIndex = beforeBang.indexOf('?')
                        beforeBang.substring(0, endIndex)
                    } else beforeBang

                    if (beforeQuery.contains("|")) {
                        endIndex = beforeQuery.indexOf('|')
                        beforeQuery.substring(0, endIndex)
                    } else beforeQuery
                } else dotExt
            } else {
                ext = ".gif"
            }
        }

        return ext
    }

    // 加载表情列表和收藏状态
    fun loadEmojiList() {
        // Observers see loading until the combined chain below emits success or error.
        emojiListData.value = Resource.loading()
        // The favorite query starts only after the list arrives; a query failure becomes false, so
        // only list failures reach the error branch.
        requestEmojiList()
                .flatMap { emojis ->
                    queryFavorite()
                            .onErrorReturn { false }
                            .map { state ->
                                emojis.favorite = if (state) 1 else 0
                                emojis
                            }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    emojiListData.value = Resource.success(response)
                }, { error ->
                    emojiListData.value = Resource.error(error.message.toString())
                })
    }

    // 请求表情列表
    private fun requestEmojiList(): Observable<EmojiList> {
        // The request runs when the chain subscribes, on the io scheduler, and emits at most one
        // list before completing.
        return Observable.create<EmojiList> { emitter ->
            val signedUrl = SignedUrlBuilder("https://api.stickerapp.example/v3.0/emotions")
                    .addAuthParams()
                    .addParam("id", mediaId)

            HttpRequest<EmojiList>()
                    .setResponseType(object : TypeToken<BaseBean<EmojiList>>() {

                    }.type)
                    .setCallback(object : HttpRequest.Callback<EmojiList> {
                        override fun onError(e: Exception) {
                            emitter.onError(e)
                        }

                        override fun onSuccess(data: EmojiList?, pagination: BaseBean<Any>.Pagination?) {
                            // A null or empty list is turned into an error, so emojiListData ends
                            // in the error state and count keeps its old value.
                            if (data != null && data.list != null && data.list.size > 0) {
                                // count is written on the callback thread before the list is
                                // emitted.
                                count = data.list.size
                                emitter.onNext(data)
                                emitter.onComplete()
                            } else {
                                emitter.onError(NullPointerException("没有数据"))
                            }
                        }
                    })
                    .setUrl(signedUrl.buildSignedUrl())
                    .execute()
        }
    }

    /**
     * @return 收藏状态：true已收藏，false未收藏
     */
    private fun queryFavorite(): Observable<Boolean> {
        val accessToken = UserPrefs.getAccessToken()
        // Without an access token, no request is sent and the pack is reported as not favorited.
        return if (StringUtils.isNullOrEmpty(accessToken)) {
            Observable.just(false)
        } else Observable.create<Boolean> { emitter ->
            val signedUrl = SignedUrlBuilder("https://api.stickerapp.example/v3.0/favorite/isFavored")
                    .addAuthParams()
                    .addParam("media_id", mediaId)
                    .addParam("fav_type", "emotion")

            HttpRequest<IsFavorite>()
                    .setResponseType(object : TypeToken<BaseBean<IsFavorite>>() {

                    }.type)
                    .setCallback(object : HttpRequest.Callback<IsFavorite> {
                        override fun onError(e: Exception) {
                            emitter.onError(e)
                        }

                        override fun onSuccess(data: IsFavorite?, pagination: BaseBean<Any>.Pagination?) {
                            if (data != null) {
                                // Any nonzero favorite value counts as favorited.
                                emitter.onNext(data.favorite != 0)
                                emitter.onComplete()
                            } else {
                                emitter.onError(RuntimeException("没有数据"))
                            }
                        }
                    })
                    .setUrl(signedUrl.buildSignedUrl())
                    .execute()
        }
    }

    // 检测收藏状态
    fun refreshFavoriteState() {
        // Signed-out users always get success(false) here, with no request sent.
        val accessToken = UserPrefs.getAccessToken()
        if (StringUtils.isNullOrEmpty(accessToken)) {
            favoriteStatus.value = Resource.success(false)
            return
        }

        // With no mediaId the method returns and leaves favoriteStatus unchanged.
        val mediaId = this.mediaId ?: return
        if (favoriteStatus.value?.data != null) {
            // Keeps the last known state so that a failed check can restore it; a loading value
            // with null data leaves isFavorite as it was.
            isFavorite = favoriteStatus.value!!.data!!
        }
        // While this loading value stands, toggleFavorite rejects both pack and gif toggles.
        favoriteStatus.value = Resource.loading()

        val signedUrl = SignedUrlBuilder("https://api.stickerapp.example/v3.0/favorite/isFavored")
                .addAuthParams()
                .addParam("media_id", mediaId)
                .addParam("fav_type", "emotion")

        HttpRequest<IsFavorite>()
                .setResponseType(object : TypeToken<BaseBean<IsFavorite>>() {

                }.type)
                .setCallback(object : HttpRequest.Callback<IsFavorite> {
                    override fun onError(e: Exception) {
                        ThreadUtils.runOnMainThread(object : ThrowingRunnable() {
                            override fun execute() {
                                // After a failure favoriteStatus returns to SUCCESS with the saved
                                // state, so toggles work again.
                                favoriteStatus.value = Resource.success(isFavorite)
                            }
                        })
                    }

                    override fun onSuccess(data: IsFavorite?, pagination: BaseBean<Any>.Pagination?) {
                        if (data != null) {
                            ThreadUtils.runOnMainThread(object : ThrowingRunnable() {
                                override fun execute() {
                                    favoriteStatus.value = Resource.success(data.favorite != 0)
                                }
                            })
                        } else {
                            // A missing body restores the saved state, as an error does.
                            onError(RuntimeException("没有数据"))
                        }
                    }
                })
                .setUrl(signedUrl.buildSignedUrl())
                .execute()
    }

    fun downloadAll() {
        // Packs of up to 20 items are allowed; 21 or more are refused with a toast and nothing is
        // written.
        if (count > 20) {
            ToastUtils.showLongToast("一次最多只能下载20张图片")
            return
        }
        // The pack name becomes the folder name, with the current time in milliseconds used when
        // the name is missing.
        val name = emojiListData.value?.data?.name ?: System.currentTimeMillis().toString()
        // Runs on a worker thread from ThreadUtils because latch.await below blocks until every
        // item has been handled.
        ThreadUtils.execute(object : ThrowingRunnable() {
            override fun execute() {
                // A name that resolves outside the storage directory, such as "../x", is rejected
                // before any file is written.
                if (!isInsideStorageDir(File(AppConfig.appStorageDir + "/" + name))) {
                    ToastUtils.showLongToast("下载失败！")
                    return
                }
                // One count per item. Every item must count down once, through a skip, a cache
                // hit, a copy or a download callback, or the await below blocks this thread forever.
                val latch = CountDownLatch(count)
                val result = AtomicBoolean(true)
                for (detail in emojiListData.value?.data?.list!!) {
                    // After a failed download the rest are skipped, each counting down once.
                    if (!result.get()) { latch.countDown(); continue }

                    val url = detail.images.origin_url
                    // The file name is the MD5 of the URL plus its extension, so the same URL
                    // always maps to the same file and is skipped once it exists.
                    val path = AppConfig.appStorageDir + "/" + name + "/" +
                            DeviceUtils.md5(url) + resolveExtension(url)
                    val saveFile = File(path)
                    if (saveFile.exists() && saveFile.isFile && saveFile.canRead()) {
                        latch.countDown()
                        continue
                    }

                    // 优先从 Fresco 磁盘缓存复制
                    val source =
                            (Fresco.getImagePipelineFactory().mainFileCache.getResource(SimpleCacheKey(url)) as? FileBinaryResource)
                                    ?.file
                    if (source != null && source.exists() && source.isFile && source.canRead()) {
                        if (!saveFile.parentFile.exists() ||
                                !saveFile.parentFile.isDirectory) FileUtils.ensureParentDirExists(path)
                        FileUtils.copyFile(source.path, path)
                        // If the copy left no readable file, the item falls through to a network
                        // download.
                        if (saveFile.exists() && saveFile.isFile && saveFile.canRead()) {
                            // The media-scanner broadcast adds the new file to the device's media
                            // index.
                            GifApplication.getInstance().sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.fromFile(saveFile)))

                            latch.countDown()
                            continue
                        }
                    }
                    // Each callback counts down exactly once; an error also clears result, so the
                    // loop skips the remaining items.
                    HttpRequest.downloadFile(url, saveFile, object : HttpRequest.Callback<Any> {
                        override fun onError(e: Exception) {
                            result.set(false)
                            latch.countDown()
                        }

                        override fun onSuccess(data: Any?, pagination: BaseBean<Any>.Pagination?) {
                            GifApplication.getInstance().sendBroadcast(
                                    Intent(
                                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                            Uri.fromFile(saveFile)
                                    )
                            )

                            latch.countDown()
                        }
                    })
                }
                // Blocks until every item has counted down.
                latch.await()
                if (result.get()) {
                    ToastUtils.showLongToast("表情包\"" + name + "\"下载完成")
                } else {
                    ToastUtils.showLongToast("下载失败！请检查网络并重新下载")
                    // On failure the whole pack folder is deleted, including files that were
                    // copied earlier or already existed.
                    FileUtils.deleteRecursive(AppConfig.appStorageDir + "/" + name)
                }
            }
        })
    }

    /**
     * Both paths are canonicalized, so ".." segments and symbolic links are resolved before the
     * comparison.
     */
    private fun isInsideStorageDir(dir: File): Boolean {
        val basePath = File(AppConfig.appStorageDir + "/").canonicalPath
        // The trailing separator stops a sibling such as "/base2" from matching "/base"; the base
        // directory itself does not match either.
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return dir.canonicalPath.startsWith(prefix)
    }

    /**
     * Only calls super and releases nothing else here.
     */
    override fun onCleared() {
        super.onCleared()
    }
}
