/*
 * Binds an EmojiPackage.Related entry to an item_related cell. It picks which image URL to show,
 * gives the cell a fresh random placeholder colour and loads the image. A tap passes the entry to
 * the constructor's lambda.
 */
package im.weshine.stickers.ui.activity.emojidetail

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.facebook.drawee.view.SimpleDraweeView
import im.weshine.stickers.R
import im.weshine.stickers.bean.EmojiPackage
import im.weshine.stickers.util.ImageUtils
import im.weshine.stickers.util.StringUtils
import im.weshine.stickers.util.ext.resetPlaceholder
import im.weshine.stickers.util.ext.setOnSafeClickListener
import me.drakeet.multitype.ItemViewBinder

/**
 * 相关表情包
 */
class RelatedDelegate(private val listener: (EmojiPackage.Related) -> Unit)
    : ItemViewBinder<EmojiPackage.Related, RelatedDelegate.RelatedHolder>() {

    protected override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): RelatedHolder {
        return RelatedHolder(inflater.inflate(R.layout.item_related, parent, false))
    }

    class RelatedHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    protected override fun onBindViewHolder(holder: RelatedHolder, related: EmojiPackage.Related) {
        // 地址不含 t3_ 且有静态图时显示静态图
        var url = related.images.fixed_w.url
        /**
         * Example: a fixed_w URL without "t3_" and a non-empty still URL shows the still; a URL
         * with "t3_" keeps fixed_w even if a still exists.
         */
        if (!url.contains("t3_") && related.images.fixed_w_still != null
                && !StringUtils.isNullOrEmpty(related.images.fixed_w_still.url)) {
            url = related.images.fixed_w_still.url
        }

        /**
         * A new random colour is picked on each bind, so a recycled cell can change colour while
         * its image loads.
         */
        resetPlaceholder(holder.itemView.findViewById<SimpleDraweeView>(R.id.ivImage))
        ImageUtils.loadImage(holder.itemView.findViewById<SimpleDraweeView>(R.id.ivImage), url)
        /**
         * The listener is set again on each bind, so a recycled holder reports the entry it now
         * shows.
         */
        holder.itemView.setOnSafeClickListener { listener(related) }
    }

}
