/*
 * Shows a Banner's icon list as a row of small-app entries, each inflated by hand into the
 * vContainer LinearLayout. Every bind clears the container and rebuilds one child per icon. For
 * each child it sets the name, loads the image through ImageUtils, sizes it to a fifth of the
 * screen width and sends its click to the lambda given at construction.
 */
package im.weshine.stickers.ui.fragment.home

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import im.weshine.stickers.R
import im.weshine.stickers.bean.Banner
import im.weshine.stickers.bean.Icon
import im.weshine.stickers.util.ImageUtils
import im.weshine.stickers.util.ScreenUtils
import im.weshine.stickers.util.ext.setOnSafeClickListener

class SmallAppsAdapter(private val listener: (Icon) -> Unit) :
    me.drakeet.multitype.ItemViewBinder<Banner, SmallAppsAdapter.SmallAppViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup)
            = SmallAppViewHolder(
        inflater.inflate(
            R.layout.item_small_apps,
            parent,
            false
        )
    )

    override fun onBindViewHolder(holder: SmallAppViewHolder, banner: Banner) {
        // Recycled rows still hold the previous banner's children; without this removal the icons
        // would pile up on each rebind.
        holder.itemView.findViewById<LinearLayout>(R.id.vContainer).removeAllViews()
        // A null icon list leaves the container empty.
        banner.icons.list?.forEach { icon ->
            val layout = LayoutInflater.from(holder.itemView.context)
                .inflate(R.layout.item_lite_app, holder.itemView.findViewById<LinearLayout>(R.id.vContainer), false)
            layout.findViewById<TextView>(R.id.tvName).text = icon.name
            ImageUtils.loadImage(layout.findViewById<SimpleDraweeView>(R.id.ivIcon), icon.img)
            // Five icons fit across the screen
            val layoutParams = layout.layoutParams
            // On a 1080-pixel-wide screen each entry is 216 pixels; integer division drops the
            // remainder, so 1082 also gives 216.
            layoutParams.width = ScreenUtils.screenWidth / 5
            holder.itemView.findViewById<LinearLayout>(R.id.vContainer).addView(layout, layoutParams)

            layout.setOnSafeClickListener {
                listener(icon)
            }
        }
    }

    /**
     * The holder keeps no view references, so the container is looked up again on each bind.
     */
    class SmallAppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
