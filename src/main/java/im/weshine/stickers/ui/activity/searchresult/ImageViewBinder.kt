/*
 * Renders one image cell and forwards clicks on it. Each bind first resets the image view to its
 * placeholder and then loads image.url. A click passes the bound Image to the listener.
 */
package im.weshine.stickers.ui.activity.searchresult

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import im.weshine.stickers.R
import im.weshine.stickers.bean.search.Image
import im.weshine.stickers.util.ImageUtils
import im.weshine.stickers.util.ext.ViewUtils
import me.drakeet.multitype.ItemViewBinder

class ImageViewBinder(private val listener: (image: Image) -> Unit) : ItemViewBinder<Image, ImageViewBinder.ImageViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ImageViewHolder {
        val view = inflater.inflate(R.layout.item_image, parent, false)
        return ImageViewHolder(view)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, image: Image) {
        // A recycled cell would otherwise keep showing the previous image until the new one
        // finishes loading.
        ViewUtils.resetPlaceholder(holder.itemView.findViewById(R.id.ivImage))
        ImageUtils.loadImage(holder.itemView.findViewById(R.id.ivImage), image.url)
        ViewUtils.setOnSafeClickListener(holder.itemView) {
            listener.invoke(image)
        }
    }

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
