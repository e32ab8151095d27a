/*
 * Binds each image of a sticker package into one grid cell. Each holder is inflated from the item
 * layout. On bind, the cell's image view is reset, then loaded from the chosen URL. A click
 * anywhere on the cell passes that image to the callback given at construction.
 */
package im.weshine.stickers.ui.activity.imagepackage

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import im.weshine.stickers.R
import im.weshine.stickers.bean.EmojiList
import im.weshine.stickers.util.ImageUtils
import im.weshine.stickers.util.StringUtils
import im.weshine.stickers.util.ext.resetPlaceholder
import im.weshine.stickers.util.ext.setOnSafeClickListener
import kotlinx.android.synthetic.main.item_image.view.*

class ImageItemBinder(private val listener: (EmojiList.Image) -> Unit) :
        me.drakeet.multitype.ItemViewBinder<EmojiList.Image, ImageItemBinder.ImageViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ImageViewHolder {
        val itemView = inflater.inflate(R.layout.item_image, parent, false)
        return ImageViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, image: EmojiList.Image) {
        // Show the still frame unless the url is a "t3_" one or there is no still
        var url = image.images.url;
        if (!url.contains("t3_") && !StringUtils.isNullOrEmpty(image.images.url_still)) {
            url = image.images.url_still
        }
        // The placeholder is reset before the load, because a recycled holder arrives still
        // showing whatever it last bound.
        resetPlaceholder(holder.itemView.ivImage)
        ImageUtils.loadImage(holder.itemView.ivImage, url)
        // The click listener is replaced on every bind, so a recycled holder always reports the
        // image it currently shows.
        holder.itemView.setOnSafeClickListener {
            listener(image)
        }
    }

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
