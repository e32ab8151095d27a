/*
 * Loads the trick list into a LiveData that screens observe through getListData. loadList first
 * sets a loading state, then sends a signed request through HttpRequest. The response is parsed as
 * BaseBean<Array<Tricks>>. Either callback moves to the main thread before setting the value,
 * since the value setter must run there. Each call starts a fresh request, and observers keep
 * whichever answer arrives last.
 */
package im.weshine.stickers.viewmodle

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.google.gson.reflect.TypeToken
import im.weshine.stickers.bean.BaseBean
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.bean.Tricks
import im.weshine.stickers.net.HttpRequest
import im.weshine.stickers.net.SignedUrlBuilder
import im.weshine.stickers.share.ThrowingRunnable
import im.weshine.stickers.util.ThreadUtils

/**
 * The list of tricks, from the endpoint beside trickemojidetail.
 */
class TricksListViewModel : ViewModel() {

    private val listData = MutableLiveData<Resource<Array<Tricks>>>()

    fun getListData(): LiveData<Resource<Array<Tricks>>> = listData

    fun loadList() {
        // Set directly through value, so loadList itself must be called on the main thread.
        listData.value = Resource.loading()
        val signedUrl = SignedUrlBuilder("https://api.sticker-service.example/v3.0/trickemojilist").addAuthParams()
        // The anonymous TypeToken subclass keeps the full generic type at run time, which Gson
        // needs to parse the nested array.
        HttpRequest<Array<Tricks>>()
            .setResponseType(object : TypeToken<BaseBean<Array<Tricks>>>() {}.type)
            .setCallback(object : HttpRequest.Callback<Array<Tricks>> {
                override fun onError(e: Exception) {
                    ThreadUtils.runOnMainThread(object : ThrowingRunnable() {
                        override fun execute() {
                            // e.message can be null; toString turns that into the text "null"
                            // rather than a null message.
                            listData.value = Resource.error(e.message.toString())
                        }
                    })
                }

                override fun onSuccess(data: Array<Tricks>?, pagination: BaseBean<*>.Pagination?) {
                    ThreadUtils.runOnMainThread(object : ThrowingRunnable() {
                        override fun execute() {
                            // A missing data field becomes an empty array, so observers get
                            // success with no items rather than null.
                            listData.value = Resource.success(data ?: emptyArray())
                        }
                    })
                }
            })
            .setUrl(signedUrl.buildSignedUrl())
            .execute()
    }
}
