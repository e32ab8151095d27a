/*
 * Holds the state of a detail screen that pages through emoji packages by id and tracks whether
 * the current one is favored. ids and position must be set before anything reads currentId.
 * loadEmojiPackage fetches the package and its favorite flag on an IO thread and publishes both
 * through LiveData, while nextEmoji and previousEmoji move position and reload. The favorite calls
 * move favoriteLiveData through loading to success or error, and the private favorite field
 * remembers the value from when a request started.
 */
package im.weshine.stickers.viewmodle

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.MutableLiveData
import com.google.gson.reflect.TypeToken
import im.weshine.stickers.GifApplication
import im.weshine.stickers.R
import im.weshine.stickers.bean.BaseBean
import im.weshine.stickers.bean.EmojiPackage
import im.weshine.stickers.bean.IsFavorite
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.net.EmojiRepository
import im.weshine.stickers.net.HttpRequest
import im.weshine.stickers.net.SignedUrlBuilder
import im.weshine.stickers.prefs.UserPrefs
import im.weshine.stickers.task.UiTask
import im.weshine.stickers.util.StringUtils
import im.weshine.stickers.util.ThreadUtils
import im.weshine.stickers.util.ToastUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class EmojiDetailViewModel : ViewModel() {
    /**
     * Reading currentId before this is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var ids: List<String>
    var position = 0
    val emojiPackageLiveData = MutableLiveData<Resource<EmojiPackage>>()

    /**
     * This is worked out on each access, so it follows position: with ids ["a", "b"] and position
     * 1 it gives "b".
     */
    val currentId get() = ids[position]


    /**
     * Holds the state from just before a request; the callbacks invert it on success or put it
     * back on error.
     */
    private var favorite = false

    val favoriteLiveData = MutableLiveData<Resource<Boolean>>()

    /**
     * Starting at success(false) lets the first toggleFavorite or checkFavorite pass their data
     * checks.
     */
    init {
        favoriteLiveData.setValue(Resource.success(false))
    }

    fun toggleFavorite() {
        if (currentId == null) {
            return
        }
        // Only a successful state with data goes ahead, so a second tap while a request is loading
        // is dropped.
        if (favoriteLiveData.value?.data == null || favoriteLiveData.value?.status != Resource.State.SUCCESS) {
            return
        }
        favorite = favoriteLiveData.value!!.data!!
        favoriteLiveData.setValue(Resource.loading())
        // For example, if favorite is true it calls removeFavorite, and on success the state
        // becomes success(false).
        if (favorite) {
            removeFavorite()
        } else {
            addFavorite()
        }
    }

    /**
     * Posts the current id as media_id with fav_type "gif" to a signed URL. The callbacks switch
     * to the main thread before setValue, since LiveData.setValue must run there.
     */
    private fun addFavorite() {
        val signedUrlBuilder =
            SignedUrlBuilder("https://api.stickers.example/v3.0/favorite/create").addAuthParams()

        HttpRequest<Any>()
            .addFormField("media_id", currentId)
            .addFormField("fav_type", "gif")
            .setMethod("POST")
            .setCallback(object : HttpRequest.Callback<Any> {
                override fun onError(e: Exception) {
                    ThreadUtils.runOnMainThread(object : UiTask() {
                        override fun run() {
                            // After an error, toggleFavorite does nothing until a later success
                            // value is set, as loadEmojiPackage does.
                            favoriteLiveData.setValue(Resource.error(e.message ?: ""))
                        }
                    })
                }

                override fun onSuccess(data: Any?, pagination: BaseBean<*>.Pagination?) {
                    // A null response body sets nothing, so the state stays at loading.
                    data?.run {
                        ThreadUtils.runOnMainThread(object : UiTask() {
                            override fun run() {
                                favoriteLiveData.setValue(Resource.success(!favorite))
                                ToastUtils.showToast(GifApplication.getApp().getString(R.string.collect))
                            }
                        })
                    }
                }
            })
            .setUrl(signedUrlBuilder.buildSignedUrl())
            .execute()
    }

    /**
     * Works like addFavorite, but sends the id under "ids" to the remove endpoint and shows a
     * different toast.
     */
    private fun removeFavorite() {
        val signedUrlBuilder =
            SignedUrlBuilder("https://api.stickers.example/v3.0/favorite/remove").addAuthParams()

        HttpRequest<Any>()
            .addFormField("ids", currentId)
            .addFormField("fav_type", "gif")
            .setMethod("POST")
            .setCallback(object : HttpRequest.Callback<Any> {
                override fun onError(e: Exception) {
                    ThreadUtils.runOnMainThread(object : UiTask() {
                        override fun run() {
                            favoriteLiveData.setValue(Resource.error(e.message ?: ""))
                        }
                    })
                }

                override fun onSuccess(data: Any?, pagination: BaseBean<*>.Pagination?) {
                    data?.run {
                        ThreadUtils.runOnMainThread(object : UiTask() {
                            override fun run() {
                                favoriteLiveData.setValue(Resource.success(!favorite))
                                ToastUtils.showToast(GifApplication.getApp().getString(R.string.delete_collect))
                            }
                        })
                    }
                }
            })
            .setUrl(signedUrlBuilder.buildSignedUrl())
            .execute()
    }

    fun loadEmojiPackage() {
        emojiPackageLiveData.setValue(Resource.loading())

        // The id is read once, so both requests use the same package even if position changes
        // before they run.
        val id = currentId

        // Load the package, then attach its favorite state (treated as not favored on error)
        EmojiRepository.fetchPackage(id)
                .flatMap { emojiPackage ->
                    EmojiRepository.isFavorite(id, false).onErrorReturn { false }
                            .map {
                                // postValue is used because this map can run off the main thread
                                // after subscribeOn(Schedulers.io()).
                                emojiPackage.favorite = if (it) 1 else 0
                                favoriteLiveData.postValue(Resource.success(it))
                                emojiPackage
                            }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // ids and position are read when the result arrives on the main thread, not
                    // when the request started.
                    it.ids = ids
                    it.position = position
                    emojiPackageLiveData.setValue(Resource.success(it))
                }, {
                    // If the throwable has no message, this gives the text "null", because
                    // toString on a null String? returns that word.
                    emojiPackageLiveData.setValue(Resource.error(it.message.toString()))
                })

    }

    fun checkFavorite() {
        // Without a login nothing can be favored
        if (StringUtils.isNullOrEmpty(UserPrefs.getAccessToken())) {
            favorite = false
            favoriteLiveData.setValue(Resource.success(false))
            return
        }
        if (favoriteLiveData.value?.data == null) {
            return
        }
        // This snapshot is what the error callback restores.
        favorite = favoriteLiveData.value!!.data!!
        favoriteLiveData.setValue(Resource.loading())

        val signedUrlBuilder =
            SignedUrlBuilder("https://api.stickers.example/v3.0/favorite/isFavored").addAuthParams()
                .addParam("media_id", currentId)
                .addParam("fav_type", "gif")

        // A TypeToken subclass keeps the generic argument, so the response can be parsed as
        // BaseBean<IsFavorite>.
        HttpRequest<IsFavorite>()
            .setResponseType(IsFavoriteTypeToken().type)
            .setCallback(object : HttpRequest.Callback<IsFavorite> {
                override fun onError(e: Exception) {
                    ThreadUtils.runOnMainThread(object : UiTask() {
                        override fun run() {
                            // On error the old value comes back as a success, so, unlike after an
                            // add or remove error, toggling still works.
                            favoriteLiveData.setValue(Resource.success(favorite))
                        }
                    })
                }

                override fun onSuccess(data: IsFavorite?, pagination: BaseBean<*>.Pagination?) {
                    data?.run isFavored@{
                        ThreadUtils.runOnMainThread(object : UiTask() {
                            override fun run() {
                                // Any nonzero flag counts as favored: 0 gives false and 1 gives
                                // true. this@isFavored reads the IsFavorite's field, not the
                                // ViewModel's field.
                                favoriteLiveData.setValue(Resource.success(this@isFavored.favorite != 0))
                            }
                        })
                    }
                }
            })
            .setUrl(signedUrlBuilder.buildSignedUrl())
            .execute()
    }

    override fun onCleared() {
        super.onCleared()
    }

    fun nextEmoji() {
        // With three ids and position 2 nothing happens, and no reload starts.
        if (position + 1 < ids.size) {
            position++
            loadEmojiPackage()
        }
    }

    fun previousEmoji() {
        // At position 0 the call does nothing.
        if (position - 1 >= 0) {
            position--
            loadEmojiPackage()
        }
    }

    /**
     * A named subclass lets TypeToken capture BaseBean<IsFavorite> at runtime despite type
     * erasure.
     */
    class IsFavoriteTypeToken : TypeToken<BaseBean<IsFavorite>>()
}
