/*
 * Runs a keyword search as two chained requests and publishes one mixed list for the screen to
 * observe. search first fetches the hot block on an IO thread. When that block has hot or emolist
 * entries but no related gifs, it blocks on the first list page, which SearchListMapper re-reads
 * as related gifs or Image feeds depending on list_status. The main-thread subscriber flattens
 * everything into Label-headed sections, or into a NoResult entry whose text image arrives later
 * through a separate request. pageOffset and keyword are shared with loadMore, so paging only
 * makes sense after search has published a list containing an Image.
 */
package im.weshine.stickers.ui.activity.search

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import im.weshine.stickers.R
import im.weshine.stickers.bean.BaseBean
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.bean.search.HotImg
import im.weshine.stickers.bean.search.Image
import im.weshine.stickers.bean.search.KeywordResult
import im.weshine.stickers.bean.search.NoResult
import im.weshine.stickers.bean.search.SearchListResult
import im.weshine.stickers.bean.search.SearchResult
import im.weshine.stickers.bean.search.SearchResultList
import im.weshine.stickers.net.HttpRequest
import im.weshine.stickers.net.SignedUrlBuilder
import im.weshine.stickers.ui.activity.searchresult.Label
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

class SearchVM : ViewModel() {
    // Set when the list request returned related gifs instead of feeds
    var reachedEnd = false
    /**
     * Offset sent with the next list request; search resets it to 0 only when it fetches a list
     * page, and each successful list response advances it.
     */
    var pageOffset = 0

    /**
     * Read by requestSearchList when the request runs, so paging after a new search uses the new
     * keyword.
     */
    var keyword = ""
        private set

    val loadingLiveData = MutableLiveData<Boolean>()
    /**
     * Holds the whole first page, mixing emolist items, HotImg, Label, KeywordResult, Image and
     * NoResult entries.
     */
    val resultLiveData = MutableLiveData<Resource<List<Any>>>()
    /**
     * Receives only the Image lists of later pages fetched by loadMore.
     */
    val pagingLiveData = MutableLiveData<Resource<List<*>>>()

    fun search(keyword: String) {
        loadingLiveData.value = true
        this.keyword = keyword
        resultLiveData.value = Resource.loading()

        Observable.create(HotSearchSource(keyword))
                .map {
                    // Reset on each search so a previous search's state cannot leak into
                    // HotImg.showAsLastUpdate.
                    reachedEnd = false
                    // With both hot and emolist empty the response passes through untouched, and
                    // the subscriber shows the NoResult branch.
                    if ((it.hot == null || it.hot!!.isEmpty()) && (it.emolist == null || it.emolist!!.isEmpty())) {
                        return@map it
                    }

                    if ((it.relate_gifs == null || it.relate_gifs!!.isEmpty())) {
                        pageOffset = 0
                        // Blocking is acceptable because map runs on the IO scheduler; a failed
                        // list request throws out of map and reaches the error handler below.
                        val result = requestSearchList(pageOffset).blockingFirst()
                        // For example, status 15 means the mapper filled relate_gifs, so they are
                        // copied in and reachedEnd is set; any other status fills feeds with Image
                        // items instead.
                        if (result.list_status == 0 || result.list_status == 15) {
                            it.relate_gifs = result.relate_gifs
                            reachedEnd = true
                        } else {
                            it.feeds = result.data
                        }
                    }

                    return@map it
                }
                .subscribeOn(Schedulers.io()) // 耗时操作
                .observeOn(AndroidSchedulers.mainThread()) // 要最后在UI线程执行
                .subscribe({ result ->
                    val data = ArrayList<Any>()

                    // Mirrors the check in map, so list pages were fetched only for responses that
                    // take this branch.
                    if ((result.hot != null && !result.hot.isNullOrEmpty()) || (result.emolist != null && !result.emolist.isNullOrEmpty())) {
                        result.emolist?.let {
                            data.addAll(it)
                        }

                        result.hot?.let {
                            if (it.size > 0) {
                                // All hot entries become a single HotImg item, flagged with
                                // reachedEnd.
                                data.add(HotImg().also { img ->
                                    img.showAsLastUpdate = reachedEnd
                                    img.addAll(it)
                                })
                            }
                        }

                        // Section order is emolist, hot, related gifs, then feeds, each non-empty
                        // section after its Label.
                        result.relate_gifs?.let {
                            if (it.size > 0) {
                                data.add(Label("相关表情", R.drawable.ic_related))
                                data.addAll(it)
                            }
                        }

                        result.feeds?.let {
                            if (it.size > 0) {
                                data.add(Label("最近更新", R.drawable.ic_new))
                                data.addAll(it)
                            }
                        }
                    } else {
                        // NoResult is added first and filled in asynchronously by attachTextImage
                        // once the text image arrives.
                        val noResult = NoResult()
                        data.add(noResult)
                        attachTextImage(noResult)

                        result.relate_gifs?.let {
                            if (it.isNotEmpty()) {
                                data.add(Label("相关表情", R.drawable.ic_related))
                                data.addAll(it)
                            }
                        }
                    }

                    // Published before any text image exists; attachTextImage re-posts this same
                    // list later.
                    resultLiveData.value = Resource.success(data)
                }, {
                    it.printStackTrace()
                    resultLiveData.value = Resource.error(it.message + "")
                })
    }

    /**
     * Builds a signed list-block request for the current keyword at the given offset and emits one
     * mapped result or an error.
     */
    private fun requestSearchList(offset: Int): Observable<SearchListResult> {
        return Observable.create<SearchListResult> {
            val url = SignedUrlBuilder("https://api.app.example/v3.0/search3")
                    .addParam("block", "list")
                    .addParam("keyword", keyword)
                    .addParam("offset", offset.toString())
                    .buildSignedUrl()

            HttpRequest<SearchListResult>()
                    .setResponseType(object : TypeToken<BaseBean<SearchListResult>>() {}.type)
                    .setCallback(object : HttpRequest.Callback<SearchListResult> {
                        override fun onSuccess(result: SearchListResult?, pagination: BaseBean<*>.Pagination?) {
                            if (result == null) {
                                it.onError(RuntimeException("服务器错误"))
                                return
                            }
                            // Advanced by the raw item count before mapping, whatever the status:
                            // offset 0 with 20 items makes the next request use 20.
                            pageOffset += result.list?.size ?: 0
                            it.onNext(result)
                            it.onComplete()
                        }

                        override fun onError(e: Exception) {
                            e.printStackTrace()
                            it.onError(e)
                        }

                    })
                    .setUrl(url)
                    .execute()
        }.map(SearchListMapper)
    }

    /**
     * Requests the next page and answers true, or answers false when there is nothing to page.
     */
    fun loadMore(): Boolean {
        // Paging is offered only when the current result holds an Image; null data or no Image
        // returns false.
        val loadMoreIndex = resultLiveData.value?.data?.indexOfFirst {
            it is Image
        }

        if (loadMoreIndex != null && loadMoreIndex >= 0) {
            requestSearchList(pageOffset)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        pagingLiveData.value = Resource.success(it.data)
                    }, {
                        pagingLiveData.value = Resource.error(it.message + "")
                    })
            return true
        }
        return false
    }

    /**
     * Requests a rendered image of the keyword and stores it on the given NoResult.
     */
    private fun attachTextImage(noResult: NoResult) {
        createTextImage(keyword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ textImage ->
                    noResult.textImage = textImage
                    // Assigning the same value again re-notifies observers, so the mutated
                    // NoResult is redrawn.
                    resultLiveData.value = resultLiveData.value
                }, ErrorLogger)
    }

    private fun createTextImage(text: String): Observable<TextImage> {
        return Observable.create(TextImageSource(text))
    }

    /**
     * Shape parsed from the text-to-image response; the defaults let Gson leave absent fields
     * empty or zero.
     */
    data class TextImage(
            var img: String = "",
            var width: Int = 0,
            var height: Int = 0,
            var id: String = "",
            var filesize: Long = 0
    )

    /**
     * Requests the hot block for the keyword and emits its list, or an error when the parsed
     * result is null.
     */
    private class HotSearchSource(private val keyword: String) : ObservableOnSubscribe<SearchResultList> {
        override fun subscribe(emitter: ObservableEmitter<SearchResultList>) {
            val url = SignedUrlBuilder("https://api.app.example/v3.0/search3")
                    .addParam("block", "hot")
                    .addParam("keyword", keyword)
                    .buildSignedUrl()

            HttpRequest<SearchResult>()
                    .setResponseType(object : TypeToken<BaseBean<SearchResult>>() {}.type)
                    .setCallback(object : HttpRequest.Callback<SearchResult> {
                        override fun onSuccess(result: SearchResult?, pagination: BaseBean<*>.Pagination?) {
                            if (result == null) {
                                emitter.onError(RuntimeException("服务器错误"))
                                return
                            }

                            emitter.onNext(result.list!!)
                            emitter.onComplete()
                        }

                        override fun onError(e: Exception) {
                            e.printStackTrace()
                            emitter.onError(e)
                        }

                    })
                    .setUrl(url)
                    .execute()
        }
    }

    /**
     * POSTs the text as the form field text and emits the parsed TextImage, or an error when the
     * result is null.
     */
    private class TextImageSource(private val text: String) : ObservableOnSubscribe<TextImage> {
        override fun subscribe(emitter: ObservableEmitter<TextImage>) {
            val url = SignedUrlBuilder("https://api.app.example/v3.0/text2img/create")
                    .buildSignedUrl()

            HttpRequest<TextImage>()
                    .setMethod("POST")
                    .addFormField("text", text)
                    .setResponseType(object : TypeToken<BaseBean<TextImage>>() {}.type)
                    .setCallback(object : HttpRequest.Callback<TextImage> {
                        override fun onSuccess(result: TextImage?, pagination: BaseBean<*>.Pagination?) {
                            if (result == null) {
                                emitter.onError(RuntimeException("服务器错误"))
                                return
                            }

                            emitter.onNext(result)
                            emitter.onComplete()
                        }

                        override fun onError(e: Exception) {
                            e.printStackTrace()
                            emitter.onError(e)
                        }

                    })
                    .setUrl(url)
                    .execute()
        }
    }

    /**
     * The list field arrives untyped, so it is serialized back to JSON and re-parsed into
     * KeywordResult items for status 0 or 15, and into Image items otherwise.
     */
    private object SearchListMapper : Function<SearchListResult, SearchListResult> {
        override fun apply(result: SearchListResult): SearchListResult {
            val gson = Gson()
            val json = gson.toJson(result.list)

            if (result.list_status == 0 || result.list_status == 15) {
                result.relate_gifs = gson.fromJson(json, object :
                        TypeToken<MutableList<KeywordResult>>() {}.type)
            } else {
                result.data = gson.fromJson(json, object :
                        TypeToken<MutableList<Image>>() {}.type)
            }

            return result
        }
    }

    /**
     * Only prints the error, so a failed text-image request leaves the NoResult without an image.
     */
    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
        }

    }
}
