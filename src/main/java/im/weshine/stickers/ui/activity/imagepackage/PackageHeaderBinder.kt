/*
 * Binds the package's EmojiList as the list header: its title, a download-all button and a collect
 * button. Both buttons forward clicks to the HeaderListener supplied by the host. The collect
 * button's selected state and label follow favorite == 1, so redrawing the header after the flag
 * changes updates them.
 */
package im.weshine.stickers.ui.activity.imagepackage

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import im.weshine.stickers.R
import im.weshine.stickers.bean.EmojiList
import im.weshine.stickers.util.ext.setOnSafeClickListener
import kotlinx.android.synthetic.main.item_package_header.view.*
import me.drakeet.multitype.ItemViewBinder

class PackageHeaderBinder(private val listener: HeaderListener) : ItemViewBinder<EmojiList, PackageHeaderBinder.HeaderViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): HeaderViewHolder {
        val itemView = inflater.inflate(R.layout.item_package_header, parent, false)
        return HeaderViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: HeaderViewHolder, pkgInfo: EmojiList) {
        holder.itemView.tvTitleHead.text = pkgInfo.name

        holder.itemView.vDownloadAll.setOnSafeClickListener {
            listener.onDownloadAll()
        }
        holder.itemView.vCollect.setOnSafeClickListener {
            listener.onCollect()
        }
        holder.itemView.vCollect.isSelected = pkgInfo.favorite == 1
        // The label is 已收藏 (collected) when favorite is 1. Otherwise it is 收藏 (collect) padded
        // with spaces.
        holder.itemView.vCollect.text = if (pkgInfo.favorite == 1) "已收藏" else " 收藏 "
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Implemented by the host screen, which decides what downloading all and collecting actually
     * do.
     */
    interface HeaderListener {
        fun onDownloadAll()
        fun onCollect()
    }
}
