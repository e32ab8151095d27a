/*
 * Renders one image in a keyword result grid, and can mark the last cell with the keyword's total
 * count. The KeywordResult given at construction supplies that count. The cell's adapter position
 * and the adapter's item count decide whether the marker shows. The same flag goes to the listener
 * with the image, so the caller can tell a "more" click from a plain image click.
 */
package im.weshine.stickers.ui.activity.searchresult

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.weshine.stickers.R
import im.weshine.stickers.bean.search.Image
import im.weshine.stickers.bean.search.KeywordResult
import im.weshine.stickers.util.ImageUtils
import im.weshine.stickers.util.ext.ViewUtils
import me.drakeet.multitype.ItemViewBinder

class MarkedImageViewBinder(private val keywordResult: KeywordResult, private val listener: (image: Image, show: Boolean) -> Unit) : ItemViewBinder<Image, MarkedImageViewBinder.MarkedImageViewHolder>() {
    override fun onBindViewHolder(holder: MarkedImageViewHolder, image: Image) {
        ImageUtils.loadImage(holder.itemView.findViewById(R.id.ivImage), image.url)

        val pos = getPosition(holder)
        var show = false
        // For example, with count 25 and 6 items, position 5 shows "25+". With only 5 items there
        // is no marker, even when count is 25.
        val itemCount = adapter.items.size
        // the last of six shown images carries the "more" marker
        if (pos == itemCount - 1 && keywordResult.count > 6 && itemCount == 6) {
            show = true
        }
        ViewUtils.setVisible(holder.itemView.findViewById(R.id.vMarker), show)
        // The text is written on every bind but is seen only when the marker is visible.
        holder.itemView.findViewById<TextView>(R.id.tvCount).text = keywordResult.count.toString() + "+"

        // The click reports the show value computed in this bind, which matches the marker's
        // visibility.
        ViewUtils.setOnSafeClickListener(holder.itemView) {
            listener.invoke(image, show)
        }

    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): MarkedImageViewHolder {
        val view = inflater.inflate(R.layout.item_image_marked, parent, false)
        return MarkedImageViewHolder(view)

    }

    class MarkedImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
