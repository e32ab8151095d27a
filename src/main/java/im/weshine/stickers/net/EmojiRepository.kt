/*
 * Wraps two signed HTTP calls as RxJava Observables. Each public method hands Observable.create a
 * new ObservableOnSubscribe whose subscribe builds the URL, runs an HttpRequest and forwards its
 * callback to the emitter, so every subscription sends its own request. Responses are parsed as
 * BaseBean<T>, and the callback receives only the inner payload. A subscriber gets one value and
 * then completion, or an error.
 */
package im.weshine.stickers.net

import com.google.gson.reflect.TypeToken
import im.weshine.stickers.bean.BaseBean
import im.weshine.stickers.bean.EmojiPackage
import im.weshine.stickers.bean.IsFavorite
import im.weshine.stickers.prefs.UserPrefs
import im.weshine.stickers.util.StringUtils
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/**
 * 表情仓库
 */
object EmojiRepository {

    /**
     * No request is made when no access token is stored: the result is then simply false.
     */
    fun isFavorite(emojiId: String, isEmotion: Boolean): Observable<Boolean> {
        return Observable.create(FavoriteStateFetcher(isEmotion, emojiId))
    }

    fun fetchPackage(emojiId: String): Observable<EmojiPackage> {
        return Observable.create(EmojiPackageFetcher(emojiId))
    }

    private class EmojiPackageFetcher(val emojiId: String) : ObservableOnSubscribe<EmojiPackage> {

        override fun subscribe(emitter: ObservableEmitter<EmojiPackage>) {
            // The detail query carries only the id and adds no auth params, unlike the favorite
            // query.
            val signedUrl = SignedUrlBuilder("https://api.example/v3.0/detail")
                    .addParam("id", emojiId)

            // The anonymous TypeToken subclass keeps the full generic type BaseBean<EmojiPackage>,
            // which erasure would otherwise lose, so Gson can parse the nested payload.
            HttpRequest<EmojiPackage>()
                    .setResponseType(object : TypeToken<BaseBean<EmojiPackage>>() {

                    }.type)
                    .setCallback(object : HttpRequest.Callback<EmojiPackage> {

                        override fun onError(e: Exception) {
                            emitter.onError(e)
                        }

                        // Emits exactly one package and then completes. A missing body becomes an
                        // error.
                        override fun onSuccess(emojiPackage: EmojiPackage?, pagination: BaseBean<Any>.Pagination?) {
                            if (emojiPackage != null) {
                                emitter.onNext(emojiPackage)
                                emitter.onComplete()
                            } else {
                                emitter.onError(RuntimeException("服务器错误"))
                            }
                        }
                    })
                    .setUrl(signedUrl.buildSignedUrl())
                    .execute()
        }
    }

    private class FavoriteStateFetcher(val isEmotion: Boolean,
                                       val emojiId: String)
        : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            // When the user is logged out, the emitter gets false and completes at once; the
            // return keeps the request below from emitting after completion.
            if (StringUtils.isNullOrEmpty(UserPrefs.getAccessToken())) {
                emitter.onNext(false)
                emitter.onComplete()
                return
            }


            // isEmotion picks the server's fav_type: true sends "emotion", false sends "gif".
            val favType = if (isEmotion) "emotion" else "gif"
            val signedUrl = SignedUrlBuilder("https://api.example/v3.0/favorite/isFavored")
                    .addAuthParams()
                    .addParam("media_id", emojiId)
                    .addParam("fav_type", favType)

            HttpRequest<IsFavorite>()
                    .setResponseType(object : TypeToken<BaseBean<IsFavorite>>() {

                    }.type)
                    .setCallback(object : HttpRequest.Callback<IsFavorite> {
                        override fun onSuccess(favorite: IsFavorite?, pagination: BaseBean<Any>.Pagination?) {
                            if (favorite != null) {
                                // Any non-zero flag counts as favored, e.g. 1 gives true and 0
                                // gives false.
                                emitter.onNext(favorite.favorite != 0)
                                emitter.onComplete()
                            } else {
                                emitter.onError(RuntimeException("服务器错误"))
                            }
                        }

                        override fun onError(e: Exception) {
                            emitter.onError(e)
                        }
                    })
                    .setUrl(signedUrl.buildSignedUrl())
                    .execute()
        }
    }
}
