/*
 * Renders one emoji package in the search results as a titled row of preview images.
 * onCreateViewHolder inflates the row layout. onBindViewHolder reads the adapter item just above
 * this position to decide the top margin. It then writes the title with the image count and
 * rebuilds the preview strip from the package's image URLs. Clicking the row hands the bound
 * package to the listener given in the constructor.
 */
package im.weshine.stickers.ui.activity.searchresult

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import im.weshine.stickers.R
import im.weshine.stickers.bean.search.EmojiPackage
import im.weshine.stickers.util.ImageUtils
import im.weshine.stickers.util.ext.ViewUtils
import me.drakeet.multitype.ItemViewBinder

/**
 * The listener is called with the package bound to the clicked row. The caller decides what
 * opening it means.
 */
class EmojiPackageViewBinder(private val listener: (pkg: EmojiPackage) -> Unit) : ItemViewBinder<EmojiPackage, EmojiPackageViewBinder.EmojiPackageViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): EmojiPackageViewHolder {
        val view = inflater.inflate(R.layout.item_emoji_package_in_list, parent, false)
        return EmojiPackageViewHolder(view)
    }

    override fun onBindViewHolder(holder: EmojiPackageViewHolder, pkg: EmojiPackage) {
        val pos = getPosition(holder)

        // whether the item directly above is also an emoji package
        val upperPkg: Boolean = if (pos == 0) {
            // Position 0 has nothing above it, so it counts as not following a package and gets
            // the top margin.
            false
        } else if ((pos - 1) < 0) {
            // This branch is reached only when pos is negative. It is treated as following a
            // package, so no margin is added.
            true
        } else {
            adapter.items[pos - 1] is EmojiPackage
        }

        // Only the first package in a consecutive run of packages gets the gridSpacing top margin,
        // which separates it from the item before it. Every other package resets it, because
        // holders are recycled between rows.
        val containerView = holder.itemView.findViewById<LinearLayout>(R.id.vContainer)

        // The cast requires vContainer's parent to be a FrameLayout. Any other parent makes this
        // line throw ClassCastException.
        val layoutParams = containerView.layoutParams as FrameLayout.LayoutParams
        layoutParams.topMargin = if (!upperPkg) ViewUtils.getPixelOffset(R.dimen.gridSpacing) else 0

        holder.itemView.findViewById<TextView>(R.id.tvPackateName).text = pkg.name + "表情包(${pkg.count}张)"

        // The strip is emptied first because a recycled holder still holds the previous package's
        // image views. Without this step, images from earlier binds would pile up.
        holder.itemView.findViewById<LinearLayout>(R.id.vImages).removeAllViews()

        // When img is null the strip stays empty. Each URL inflates a new image cell, which is
        // reset to its placeholder before loading.
        pkg.img?.forEachIndexed { index, url ->
            val view = LayoutInflater.from(holder.itemView.context).
                    inflate(R.layout.item_package_image, holder.itemView.findViewById(R.id.vImages), false)
            ViewUtils.resetPlaceholder(view.findViewById(R.id.ivImage))
            ImageUtils.loadImage(view.findViewById(R.id.ivImage), url)

            holder.itemView.findViewById<LinearLayout>(R.id.vImages).addView(view)

            // Only the fifth cell (index 4) can carry the overlay, and only when the package has
            // more than 6 images. For example, count 20 shows "20+" on that cell. Every other cell
            // hides the overlay.
            if (index == 4 && pkg.count > 6) {
                view.findViewById<TextView>(R.id.tvCount).text = pkg.count.toString() + "+"
                view.findViewById<TextView>(R.id.tvCount).visibility = View.VISIBLE
            } else {
                view.findViewById<TextView>(R.id.tvCount).visibility = View.GONE
            }
        }

        ViewUtils.setOnSafeClickListener(holder.itemView) {
            listener.invoke(pkg)
        }

    }

    class EmojiPackageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
