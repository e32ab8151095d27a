/*
 * Builds a mixed page list of hot words, a banner, hot emotions and feed items from four signed
 * HTTP requests, and loads more feed items on demand. loadAll wraps each request in an RxJava
 * Observable that emits once and completes, then zips the four results. The zip stores them in
 * fields and turns them into one list, which is posted to mixedData on the main thread.
 * showNextHotWords rebuilds that list from the stored fields with the next six hot words, without
 * any network call. loadFeeds fetches further items into feedData, starting at feedOffset, which
 * each successful feed fetch advances.
 */
package im.weshine.stickers.viewmodle

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.google.gson.reflect.TypeToken
import im.weshine.stickers.bean.Banner
import im.weshine.stickers.bean.BaseBean
import im.weshine.stickers.bean.Emotions
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.bean.SearchHot
import im.weshine.stickers.bean.home.Category
import im.weshine.stickers.bean.home.FeedItem
import im.weshine.stickers.bean.home.HotEmotions
import im.weshine.stickers.bean.home.HotWords
import im.weshine.stickers.net.HttpRequest
import im.weshine.stickers.net.SignedUrlBuilder
import im.weshine.stickers.share.ThrowingRunnable
import im.weshine.stickers.util.AppConfig
import im.weshine.stickers.util.ThreadUtils
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import io.reactivex.functions.Function4
import io.reactivex.schedulers.Schedulers

/**
 * Holds the sections from the last fetch so the page can be rebuilt locally; offset indexes into
 * the stored hot words, and feedOffset into the remote feed.
 */
class EmojiViewModel : ViewModel() {
    val hotWordsData: MutableLiveData<Resource<List<SearchHot>>> = MutableLiveData()
    private val emotionsData: MutableLiveData<Resource<List<Emotions.Emotion>>> = MutableLiveData()

    /**
     * Full hot-word list from the last loadAll, up to the 24 requested; only a six-word window of
     * it is shown.
     */
    private var searchHots: List<SearchHot>? = null
    private var feeds: List<FeedItem>? = null
    /**
     * Start index of that window; only showNextHotWords changes it, and loadAll does not reset it,
     * so a reload keeps the current window position.
     */
    private var offset = 0
    /**
     * These fields and feeds stay null until loadAll's zip function runs, and buildPageList leaves
     * out any section whose field is null.
     */
    private var hotEmotions: HotEmotions? = null
    private var hotWords: HotWords? = null
    private var banner : Banner? = null
    /**
     * Gathers the subscriptions from loadAll and loadFeeds so that onCleared can drop them
     * together.
     */
    private val disposables = CompositeDisposable()

    private val hotRequester: HttpRequest<List<SearchHot>> by lazy {
        HttpRequest<List<SearchHot>>()
            .setResponseType(object : TypeToken<BaseBean<List<SearchHot>>>() {}.type)
            .setCallback(object : HttpRequest.Callback<List<SearchHot>> {
                override fun onError(e: Exception) {
                    ThreadUtils.runOnMainThread(object : ThrowingRunnable() {
                        override fun execute() {
                            hotWordsData.value = Resource.error(e.message.toString())
                        }
                    })
                }

                override fun onSuccess(data: List<SearchHot>?, pagination: BaseBean<*>.Pagination?) {
                    if (data != null) {
                        ThreadUtils.runOnMainThread(object : ThrowingRunnable() {
                            override fun execute() {
                                if (data.isNotEmpty()) {
                                    val hotWords = HotWords()
                                    hotWords.addAll(data)
                                    this@EmojiViewModel.hotWords = hotWords
                                    postMixedList()
                                    hotWordsData.value = Resource.success(data)
                                }
                            }
                        })
                    }
                }
            })
    }
    val feedData: MutableLiveData<Resource<List<FeedItem>>> = MutableLiveData()
    /**
     * Elements are HotWords, Banner, HotEmotions, a Category marker and then FeedItems, in that
     * order, so observers must check each element's type.
     */
    val mixedData: MutableLiveData<Resource<List<Any>>> = MutableLiveData()

    private fun postMixedList(){
        val list = ArrayList<Any>()
        hotWords?.let {
            list.add(it)
        }
        banner?.let {
            list.add(it)
        }
        hotEmotions?.let {
            list.add(it)
        }
        feeds?.let {
            list.add(Category())
            list.addAll(it)
        }
        mixedData.value = Resource.success(list)
    }

    /**
     * Requests up to eight hot emojis; a null payload becomes an empty HotEmotions, so this source
     * fails only when the request fails.
     */
    private object EmotionSource : ObservableOnSubscribe<List<Emotions.Emotion>> {
        override fun subscribe(emitter: ObservableEmitter<List<Emotions.Emotion>>) {
            val signedUrl = SignedUrlBuilder("https://api.sticker-service.example/v3.0/hotemojis").addAuthParams()
                .addParam("limit", 8.toString())
            HttpRequest<List<Emotions.Emotion>>()
                .setResponseType(object : TypeToken<BaseBean<List<Emotions.Emotion>>>() {}.type)
                .setCallback(object : HttpRequest.Callback<List<Emotions.Emotion>> {
                    override fun onSuccess(data: List<Emotions.Emotion>?, pagination: BaseBean<*>.Pagination?) {
                        val hotEmotions = HotEmotions().apply { addAll(data ?: ArrayList()) }
                        emitter.onNext(hotEmotions)
                        emitter.onComplete()
                    }

                    override fun onError(e: Exception) {
                        // Once zip has ended on another error this emitter is disposed, and the
                        // error is dropped rather than sent to the global handler.
                        emitter.tryOnError(e)
                    }
                })
                .setUrl(signedUrl.buildSignedUrl())
                .execute()
        }

    }

    /**
     * Requests 24 hot words; AppConfig.hotWordsOffset is read at subscribe time, not when
     * fetchHotWords is called.
     */
    private object HotWordSource : ObservableOnSubscribe<List<SearchHot>> {
        override fun subscribe(emitter: ObservableEmitter<List<SearchHot>>) {
            HttpRequest<List<SearchHot>>()
                .setResponseType(object : TypeToken<BaseBean<List<SearchHot>>>() {}.type)
                .setCallback(HotWordsCallback(emitter))
                .setUrl(SignedUrlBuilder("https://api.sticker-service.example/v3.0/hotwords")
                        .addAuthParams()
                        .addParam("limit", 24.toString())
                        .addParam("offset", AppConfig.hotWordsOffset.toString())
                        .buildSignedUrl())
                .execute()
        }
    }
    /**
     * Runs through map after BannerSource emits, so it only ever receives non-null banners.
     */
    private object BannerIconPrefixer : Function<Banner, Banner> {
        override fun apply(source: Banner): Banner {
            return prefixIconUrls(source)
        }

        // Icon image paths are relative to the banner's domain
        private fun prefixIconUrls(source: Banner): Banner {
            // The Banner is changed in place and returned as is; for example, domain "d/" and img
            // "a.png" become "d/a.png".
            val domain = source.domain
            val list = source.icons.list
            // When list is null the banner passes through unchanged.
            list?.forEach {
                it.img = domain + it.img
            }
            return source
        }
    }

    /**
     * Unlike the other sources, this one treats a null payload as an error, which fails the whole
     * zip in loadAll.
     */
    private object BannerSource : ObservableOnSubscribe<Banner> {
        override fun subscribe(emitter: ObservableEmitter<Banner>) {
            val url = SignedUrlBuilder("https://api.sticker-service.example/v3.0/homebanners")
                    .addAuthParams()
                    .buildSignedUrl()

            HttpRequest<Banner>()
                .setResponseType(object : TypeToken<BaseBean<Banner>>() {}.type)
                .setCallback(object : HttpRequest.Callback<Banner> {
                    override fun onError(e: Exception) {
                        emitter.tryOnError(e)
                    }

                    override fun onSuccess(data: Banner?, pagination: BaseBean<*>.Pagination?) {
                        if (data != null) {
                            emitter.onNext(data)
                            emitter.onComplete()
                        } else {
                            emitter.tryOnError(RuntimeException("服务器错误"))
                        }
                    }

                })
                .setUrl(url)
                .execute()
        }
    }

    /**
     * Turns a null payload into an empty HotWords, so the zip still completes and the page shows
     * an empty hot-word section.
     */
    private class HotWordsCallback(private val emitter: ObservableEmitter<List<SearchHot>>) :
        HttpRequest.Callback<List<SearchHot>> {
        override fun onError(e: Exception) {
            emitter.tryOnError(e)
        }

        override fun onSuccess(data: List<SearchHot>?, pagination: BaseBean<*>.Pagination?) {
            emitter.onNext(HotWords().apply { addAll(data ?: ArrayList()) })
            emitter.onComplete()
        }
    }

    // Shows the six hot words starting at offset, followed by the other sections
    private fun buildPageList(): MutableList<Any> {
        val list = ArrayList<Any>()
        val hotWords = HotWords()
        // searchHots!! throws until a loadAll has stored the hot words. The filter keeps indices
        // offset to offset+5: with 24 words and offset 18 it keeps 18 to 23, and with 10 words and
        // offset 6 only 6 to 9.
        hotWords.addAll(searchHots!!.filterIndexed { index, _ ->
            index in offset until offset + 6
        })
        // After this the field holds only the shown window, not the full list.
        this.hotWords = hotWords

        this.hotWords?.let {
            list.add(it)
        }
        this.banner?.let {
            list.add(it)
        }
        this.hotEmotions?.let {
            list.add(it)
        }
        // After loadAll this field is never null, so the Category marker is added even when the
        // feed is empty.
        this.feeds?.let {
            list.add(Category())
            list.addAll(it)
        }
        return list
    }


    private fun fetchEmotions(): Observable<List<Emotions.Emotion>> {
        return Observable.create<List<Emotions.Emotion>>(EmotionSource)
    }

    /**
     * Count of feed items fetched since loadAll last reset it; it is the offset for the next
     * loadFeeds request.
     */
    var feedOffset = 0

    /**
     * The offset is taken from the parameter, while a success adds the number of items received to
     * the field: loadAll at 0 getting 99 items leaves feedOffset at 99, so loadFeeds asks from 99.
     */
    private fun fetchFeeds(feedOffset: Int): Observable<List<FeedItem>> = Observable.create<List<FeedItem>> { emitter ->
        val signedUrl = SignedUrlBuilder("https://api.sticker-service.example/v3.0/hotgifs")
            .addAuthParams().addParam("limit", 99.toString()).addParam("offset", feedOffset.toString())
        HttpRequest<List<FeedItem>>()
            .setResponseType(object : TypeToken<BaseBean<List<FeedItem>>>() {}.type)
            .setCallback(object : HttpRequest.Callback<List<FeedItem>> {
                override fun onError(e: Exception) {
                    emitter.tryOnError(e)
                }

                override fun onSuccess(data: List<FeedItem>?, pagination: BaseBean<*>.Pagination?) {
                    // A null payload adds nothing and emits an empty list.
                    this@EmojiViewModel.feedOffset += data?.size ?: 0
                    emitter.onNext(data ?: ArrayList())
                    emitter.onComplete()
                }
            })
            .setUrl(signedUrl.buildSignedUrl())
            .execute()
    }

    private fun fetchHotWords(): Observable<List<SearchHot>> = Observable.create(HotWordSource)

    private fun fetchBanner(): Observable<Banner> = Observable.create(BannerSource).map(BannerIconPrefixer)


    fun loadAll() {
        // Reset first, because fetchFeeds reads feedOffset when it is called, not when the request
        // runs.
        feedOffset = 0
        // zip waits for one item from each source. Because each source emits once, zip yields
        // exactly one page list, and the first error from any source disposes the others and
        // reaches the error handler.
        disposables.add(Observable.zip<List<Emotions.Emotion>, List<FeedItem>, List<SearchHot>, Banner, List<Any>>(
                fetchEmotions(),
                fetchFeeds(feedOffset),
                fetchHotWords(),
                fetchBanner(),
                object : Function4<List<Emotions.Emotion>, List<FeedItem>, List<SearchHot>, Banner, List<Any>> {
                    override fun apply(
                            emotions: List<Emotions.Emotion>,
                            feeds: List<FeedItem>,
                            hotWords: List<SearchHot>,
                            banner : Banner
                    ): List<Any> {
                        // Kept so showNextHotWords can rebuild the page without network access.
                        searchHots = hotWords
                        // All four fields are set before buildPageList reads them; the emotions
                        // are copied into a fresh HotEmotions.
                        this@EmojiViewModel.banner = banner
                        hotEmotions = HotEmotions().apply {
                            addAll(emotions)
                        }
                        this@EmojiViewModel.feeds = feeds

                        return buildPageList()
                    }
                }
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            mixedData.value = Resource.success(it)
        }, {
            // When the message is null, toString() yields the text "null".
            mixedData.value = Resource.error(it.message.toString())
        }))
    }


    // Moves on to the next six hot words, wrapping around at the end
    fun showNextHotWords() {
        // With 24 stored words the offset goes 0, 6, 12, 18, then 24, which resets to 0; when
        // searchHots is null the size counts as 0 and the offset resets to 0.
        offset += 6
        if (offset >= searchHots?.size ?: 0) {
            offset = 0
        }
        // This uses setValue directly, so call it on the main thread.
        mixedData.value = Resource.success(buildPageList())
    }

    /**
     * Continues from the feed offset left by earlier fetches. Results go only to feedData, not
     * mixedData.
     */
    fun loadFeeds() {
        // Items loaded here are not added to feeds, so a later showNextHotWords rebuild still
        // shows only the items fetched by loadAll.
        disposables.add(fetchFeeds(feedOffset).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    feedData.value = Resource.success(it)
                }, {
                    feedData.value = Resource.error(it.message.toString())
                }))
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes every pending subscription, so late zip or feed results no longer reach the
        // LiveData fields.
        disposables.clear()
    }

    companion object
}
