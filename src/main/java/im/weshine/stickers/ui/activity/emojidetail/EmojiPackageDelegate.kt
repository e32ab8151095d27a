/*
 * Renders one EmojiPackage as the item_emoji_package row in a MultiType list. Binding loads the
 * image, routes each button tap to EmojiPackageListener, shows the collect state and shows
 * previous/next controls when the package holds several ids. The host does the real work behind
 * every action. A partial bind with an EmojiPackage payload refreshes only the collect views and
 * leaves the image alone.
 */
package im.weshine.stickers.ui.activity.emojidetail

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import im.weshine.stickers.R
import im.weshine.stickers.bean.EmojiPackage
import im.weshine.stickers.util.ImageUtils
import im.weshine.stickers.util.ext.setOnSafeClickListener
import im.weshine.stickers.util.ext.setVisible
import me.drakeet.multitype.ItemViewBinder

/**
 * 表情详情页中的表情包条目
 */
class EmojiPackageDelegate(private val listener: EmojiPackageListener)
    : ItemViewBinder<EmojiPackage, EmojiPackageDelegate.EmojiPackageHolder>() {

    /**
     * Only onChangeText gets the package; for the other callbacks the host must track which
     * package is shown.
     */
    interface EmojiPackageListener {

        fun onOpenLiteApp()

        fun onPrevious()

        fun onNext()

        fun onCollect()

        fun onDownload()

        fun onShareQq()

        fun onShareWx()

        fun onChangeText(emojiPackage: EmojiPackage)
    }

    protected override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): EmojiPackageHolder {
        return EmojiPackageHolder(inflater.inflate(R.layout.item_emoji_package, parent, false))
    }

    class EmojiPackageHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Click listeners are set again on every bind, replacing the holder's old ones, so
     * onChangeText always gets the package bound last.
     */
    protected override fun onBindViewHolder(holder: EmojiPackageHolder, emojiPackage: EmojiPackage) {
        ImageUtils.loadImage(holder.itemView.findViewById<SimpleDraweeView>(R.id.imageGif), emojiPackage.emoji.url)
        holder.itemView.findViewById<FrameLayout>(R.id.vDownload).setOnSafeClickListener { listener.onDownload() }
        holder.itemView.findViewById<FrameLayout>(R.id.vShareQQ).setOnSafeClickListener { listener.onShareQq() }
        holder.itemView.findViewById<FrameLayout>(R.id.vShareWX).setOnSafeClickListener { listener.onShareWx() }
        holder.itemView.findViewById<FrameLayout>(R.id.vLiteApp).setOnSafeClickListener { listener.onOpenLiteApp() }
        holder.itemView.findViewById<TextView>(R.id.vPrevious).setOnSafeClickListener { listener.onPrevious() }
        holder.itemView.findViewById<TextView>(R.id.vNext).setOnSafeClickListener { listener.onNext() }
        holder.itemView.findViewById<FrameLayout>(R.id.vCollect).setOnSafeClickListener { listener.onCollect() }
        holder.itemView.findViewById<FrameLayout>(R.id.vChangeText).setOnSafeClickListener { listener.onChangeText(emojiPackage) }

        /**
         * Only favorite == 1 counts as collected here; any other value shows the unselected button
         * and "收藏表情".
         */
        holder.itemView.findViewById<FrameLayout>(R.id.vCollect).isSelected = (emojiPackage.favorite == 1)
        holder.itemView.findViewById<TextView>(R.id.vCollectText).text = if (emojiPackage.favorite == 1) "已收藏" else "收藏表情"

        /**
         * position is a zero-based index into ids. With 3 ids, position 0 hides previous, shows
         * next and reads "第1/3张"; position 2 hides next. With one id, previous, next and the
         * counter are all hidden.
         */
        val hasSeveralIds = emojiPackage.ids.size > 1
        holder.itemView.findViewById<TextView>(R.id.vPrevious).setVisible(hasSeveralIds && emojiPackage.position > 0)
        holder.itemView.findViewById<TextView>(R.id.vNext).setVisible(
                hasSeveralIds && emojiPackage.position < emojiPackage.ids.size - 1)

        holder.itemView.findViewById<TextView>(R.id.tvCurrent).setVisible(hasSeveralIds)
        holder.itemView.findViewById<TextView>(R.id.tvCurrent).text = "第${emojiPackage.position + 1}/${emojiPackage.ids.size}张"
    }

    /**
     * Only the first payload is checked. If it is an EmojiPackage, just the collect button and
     * label change; any other payload leaves the row as it is. An empty list falls through to
     * super for a full bind.
     */
    protected override fun onBindViewHolder(holder: EmojiPackageHolder, item: EmojiPackage, payloads: List<Any>) {
        if (payloads.isNotEmpty()) {
            val payload = payloads[0]
            if (payload is EmojiPackage) {
                holder.itemView.findViewById<FrameLayout>(R.id.vCollect).isSelected = (payload.favorite == 1)
                holder.itemView.findViewById<TextView>(R.id.vCollectText).text = if (payload.favorite == 1) "已收藏" else "收藏表情"
            }
        } else {
            super.onBindViewHolder(holder, item, payloads)
        }
    }
}
