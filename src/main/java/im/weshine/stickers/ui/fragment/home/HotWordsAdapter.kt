/*
 * Shows a HotWords item as a home-feed row with a three-column grid of hot search words and a
 * change button, and reports actions through the HotWordsListener given at construction. Each bind
 * creates a new HotSearchAdapter, sends the tapped entry's text to onWordClick as a String, loads
 * the words and attaches the adapter. The view holder sets the grid's layout manager once per row
 * view.
 */
package im.weshine.stickers.ui.fragment.home

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.weshine.stickers.R
import im.weshine.stickers.bean.home.HotWords
import im.weshine.stickers.ui.adapter.search.HotSearchAdapter
import im.weshine.stickers.util.ext.setOnSafeClickListener

class HotWordsAdapter(private val listener: HotWordsListener) :
    me.drakeet.multitype.ItemViewBinder<HotWords, HotWordsAdapter.HotWordsViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup) =
        HotWordsViewHolder(
            inflater.inflate(
                R.layout.item_hot_words,
                parent,
                false
            )
        )

    /**
     * Here the words are set before the adapter is attached, and a new adapter per bind keeps
     * recycled rows from showing old words.
     */
    override fun onBindViewHolder(holder: HotWordsViewHolder, hotWords: HotWords) {
        val adapter = HotSearchAdapter()
        adapter.setOnHotClickListener {
            listener.onWordClick(it.text.toString())
        }
        adapter.setHotWords(hotWords)
        holder.itemView.findViewById<RecyclerView>(R.id.recycle_view_hot).adapter = adapter
        // The change callback carries no argument, so the row never swaps its own words and only
        // the listener can react.
        holder.itemView.findViewById<TextView>(R.id.tvChange).setOnSafeClickListener {
            listener.onChangeClick()
        }
    }

    class HotWordsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.findViewById<RecyclerView>(R.id.recycle_view_hot).layoutManager = GridLayoutManager(itemView.context, 3)
        }
    }

    interface HotWordsListener {
        fun onWordClick(word: String)
        fun onChangeClick()
    }
}
