/*
 * Renders a block of hot or newest images: a label and icon chosen by showAsLastUpdate, above a
 * nested three-column grid. Each bind builds a fresh ItemListAdapter whose ImageViewBinder
 * forwards image clicks to the constructor's listener. It replaces the grid's adapter and layout
 * manager, then fills the items from hotImg. The holder attaches the spacing decoration only once,
 * when it is created. GridSpacingItemDecoration turns each child's adapter position into a column
 * and row, and from those into pixel offsets.
 */
package im.weshine.stickers.ui.activity.searchresult

import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import im.weshine.stickers.R
import im.weshine.stickers.bean.search.HotImg
import im.weshine.stickers.bean.search.Image
import im.weshine.stickers.ui.adapter.ItemListAdapter
import im.weshine.stickers.util.ext.ViewUtils
import me.drakeet.multitype.ItemViewBinder

class HotImgViewBinder(private val listener: (img: Image) -> Unit) : ItemViewBinder<HotImg, HotImgViewBinder.HotImgViewHolder>() {
    override fun onBindViewHolder(holder: HotImgViewHolder, hotImg: HotImg) {
        holder.itemView.findViewById<TextView>(R.id.tvLabel).text = if (hotImg.showAsLastUpdate) "最近更新" else "最热推荐"
        holder.itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(if (hotImg.showAsLastUpdate) R.drawable.ic_new else R.drawable.ic_hot)
        // A new adapter is created on every bind, so no nested item state is carried over from the
        // block that was bound before.
        val adapter = ItemListAdapter().apply {
            register(Image::class.java, ImageViewBinder(listener = {
                listener.invoke(it)
            }))
        }

        holder.itemView.findViewById<RecyclerView>(R.id.rvHotImage).removeAllViews()

        holder.itemView.findViewById<RecyclerView>(R.id.rvHotImage).adapter = adapter

        holder.itemView.findViewById<RecyclerView>(R.id.rvHotImage).layoutManager = GridLayoutManager(holder.itemView.context, 3)

        // hotImg itself is passed as the collection, and its elements become the grid's Image
        // items.
        adapter.items.addAll(hotImg)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): HotImgViewHolder {
        val view = inflater.inflate(R.layout.item_hot_img, parent, false)
        return HotImgViewHolder(view)
    }

    class HotImgViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // The decoration is added here, once per holder, rather than in onBindViewHolder.
            // Adding it again on every rebind would stack the offsets.
            itemView.findViewById<RecyclerView>(R.id.rvHotImage).addItemDecoration(GridSpacingItemDecoration(3, ViewUtils.getPixelOffset(R.dimen.gridSpacing), true))
        }
    }

    class GridSpacingItemDecoration(private val spanCount: Int, private val spacing: Int, private val includeEdge: Boolean) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view) // item position
            val column = position % spanCount // item column

            if (includeEdge) {
                // The outer edges get the full spacing, and each inner gap splits into left and
                // right parts that sum to spacing. With 3 columns and spacing 30, the left/right
                // offsets are 30/10, 20/20 and 10/30, so every gap comes out as 30.
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount

                // Only the first row gets a top offset. Every item gets a bottom offset, so rows
                // are separated by exactly one spacing.
                if (position < spanCount) { // top edge
                    outRect.top = spacing
                }
                outRect.bottom = spacing // item bottom
            } else {
                // Without edges, the outer sides get 0. With 3 columns and spacing 30, the
                // left/right offsets are 0/20, 10/10 and 20/0, so inner gaps are 30 and the
                // columns stay equal in width.
                outRect.left = column * spacing / spanCount
                outRect.right = spacing - (column + 1) * spacing / spanCount
                if (position < spanCount) { // top edge
                    outRect.top = spacing
                }
                outRect.bottom = spacing // item bottom
            }
        }
    }
}
