/*
 * Binds FeedItem objects to the item_feed_item layout in a multitype list. Each bind resets the
 * image view's placeholder, loads the item's imgurl into it, and routes clicks to the listener
 * given to the constructor.
 */
package im.weshine.stickers.ui.fragment.home

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import im.weshine.stickers.R
import im.weshine.stickers.bean.home.FeedItem
import im.weshine.stickers.util.ImageUtils
import im.weshine.stickers.util.ext.ViewUtils
import im.weshine.stickers.util.ext.ViewUtils.setOnSafeClickListener
import kotlinx.android.synthetic.main.item_feed_item.view.*
import me.drakeet.multitype.ItemViewBinder

class FeedItemBinder(private var listener: ((FeedItem) -> Unit)): ItemViewBinder<FeedItem, FeedItemBinder.FeedItemViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): FeedItemViewHolder {
        val view = inflater.inflate(R.layout.item_feed_item, parent, false)
        return FeedItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: FeedItemViewHolder, item: FeedItem) {
        ViewUtils.resetPlaceholder(holder.itemView.ivImage)
        ImageUtils.loadImage(holder.itemView.ivImage, item.imgurl)
        // The click listener is set again on every bind, so it passes the item now shown rather
        // than one from an earlier bind of this recycled holder.
        holder.itemView.setOnSafeClickListener {
            listener(item)
        }
    }

    class FeedItemViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView)
}
