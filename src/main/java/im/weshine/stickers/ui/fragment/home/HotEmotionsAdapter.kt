/*
 * Shows a HotEmotions item as a home-feed row with a four-column grid of GIFs and an "all" button,
 * and passes taps to the HotEmotionsListener given at construction. The view holder sets the
 * grid's layout manager once, when the row view is created. Each bind then builds a new
 * GifAdapter, wires its emotion clicks to the listener, attaches it and fills it with the item.
 */
package im.weshine.stickers.ui.fragment.home

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.weshine.stickers.R
import im.weshine.stickers.bean.Emotions
import im.weshine.stickers.bean.home.HotEmotions
import im.weshine.stickers.ui.adapter.gif2.GifAdapter
import im.weshine.stickers.util.ext.setOnSafeClickListener

class HotEmotionsAdapter(private val listener: HotEmotionsListener) :
    me.drakeet.multitype.ItemViewBinder<HotEmotions, HotEmotionsAdapter.HotEmotionsViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup)
            = HotEmotionsViewHolder(
        inflater.inflate(
            R.layout.item_home_hot_emoji,
            parent,
            false
        )
    )

    /**
     * A new GifAdapter is made on every bind, so a recycled row never keeps the previous item's
     * emotions or click handler.
     */
    override fun onBindViewHolder(holder: HotEmotionsViewHolder, hotEmotions: HotEmotions) {
        val adapter = GifAdapter()
        adapter.setOnEmotionClickListener { emotion ->
            listener.onEmotionClick(emotion)
        }
        holder.itemView.findViewById<RecyclerView>(R.id.recycle_view_gif).adapter = adapter
        adapter.setEmotions(hotEmotions)

        // Setting the handler again on each bind replaces the one left from the previous item.
        holder.itemView.findViewById<TextView>(R.id.vAllEmojiPackage).setOnSafeClickListener {
            listener.onAllClick()
        }
    }

    /**
     * The layout manager is set here, not in onBindViewHolder, so it is created once per row view
     * and not on every rebind.
     */
    class HotEmotionsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.findViewById<RecyclerView>(R.id.recycle_view_gif).layoutManager =
                GridLayoutManager(itemView.context, 4)
        }
    }

    interface HotEmotionsListener {
        fun onEmotionClick(emotion: Emotions.Emotion)
        fun onAllClick()
    }
}
