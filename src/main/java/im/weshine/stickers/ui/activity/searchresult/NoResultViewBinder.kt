/*
 * Binds the search item shown when nothing is found: it inflates the item layout, loads the
 * text-image picture when one is present, and sends taps on the text-to-image view to the listener
 * given at construction. The listener is the binder's only state.
 */
package im.weshine.stickers.ui.activity.searchresult

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView

import im.weshine.stickers.R
import im.weshine.stickers.bean.search.NoResult
import im.weshine.stickers.util.ImageUtils
import im.weshine.stickers.util.ext.setOnSafeClickListener

import me.drakeet.multitype.ItemViewBinder

/**
 * View binder for the item shown when a search has no result.
 */
class NoResultViewBinder(
    private val listener: () -> Unit
) : ItemViewBinder<NoResult, NoResultViewBinder.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder {
        val root = inflater.inflate(
            R.layout.item_no_search_result, parent, false
        )
        return ViewHolder(root)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        noResult: NoResult
    ) {
        // When textImage is null, nothing is loaded and the image view stays as inflated.
        noResult.textImage?.let {
            ImageUtils.loadImage(
                holder.itemView.findViewById<SimpleDraweeView>(R.id.vspt),
                it.img
            )
        }

        val textToImage: TextView = holder.itemView.findViewById(R.id.vTextToImage)
        // Every bind sets the click handler again, and each handler calls the same listener
        // whichever item was bound.
        textToImage.setOnSafeClickListener {
            listener()
        }
    }
}
