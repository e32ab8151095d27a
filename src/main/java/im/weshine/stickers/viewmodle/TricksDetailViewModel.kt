/*
 * Loads one trick detail by id through a signed HTTP request and exposes it as a Resource in
 * detailData. Callers set id and call loadDetail on the main thread, which posts a loading state
 * at once; the callbacks return to the main thread before posting success or error.
 */
package im.weshine.stickers.viewmodle

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.google.gson.reflect.TypeToken
import im.weshine.stickers.bean.BaseBean
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.bean.TricksDetail
import im.weshine.stickers.net.HttpRequest
import im.weshine.stickers.net.SignedUrlBuilder
import im.weshine.stickers.share.ThrowingRunnable
import im.weshine.stickers.util.StringUtils
import im.weshine.stickers.util.ThreadUtils

/**
 * Only id is used for the request; tricksName is just stored and returned.
 */
class TricksDetailViewModel : ViewModel() {

    var id: String? = null
    var tricksName: String? = null
    val detailData = MutableLiveData<Resource<TricksDetail>>()

    fun loadDetail() {
        // If StringUtils.isNullOrEmpty(id) is true, nothing is requested or posted.
        if(!StringUtils.isNullOrEmpty(id)){
            detailData.value = Resource.loading()
            val signedUrl = SignedUrlBuilder("https://api.sticker-service.example/v3.0/trickemojidetail")
                    .addAuthParams().addParam("id", id.toString())
            HttpRequest<TricksDetail>()
                .setResponseType(object : TypeToken<BaseBean<TricksDetail>>() {}.type)
                .setCallback(object : HttpRequest.Callback<TricksDetail> {
                    override fun onError(e: Exception) {
                        // setValue may only be called on the main thread, hence the hop.
                        ThreadUtils.runOnMainThread(object : ThrowingRunnable() {
                            override fun execute() {
                                detailData.value = Resource.error(e.message.toString())
                            }

                        })
                    }

                    override fun onSuccess(data: TricksDetail?, pagination: BaseBean<*>.Pagination?) {
                        // A null payload posts nothing, so detailData stays at loading.
                        if (data != null) {
                            ThreadUtils.runOnMainThread(object : ThrowingRunnable() {
                                override fun execute() {
                                    detailData.value = Resource.success(data)
                                }
                            })

                        }
                    }

                })
                .setUrl(signedUrl.buildSignedUrl())
                .execute()
        }
    }

    override fun onCleared() {
        super.onCleared()
    }
}
