/*
 * Renders one keyword's results: the keyword title above a nested three-column grid of its images,
 * drawn by MarkedImageViewBinder. The holder sets the grid's layout manager and spacing decoration
 * once, when it is created. Each bind attaches a new adapter and fills it from
 * keywordResult.items. Clicks reach the KeywordListener in one of two ways: the marked "more" cell
 * reports the keyword name, and any other cell reports its image.
 */
package im.weshine.stickers.ui.activity.searchresult

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.weshine.stickers.R
import im.weshine.stickers.bean.search.Image
import im.weshine.stickers.bean.search.KeywordResult
import im.weshine.stickers.ui.adapter.ItemListAdapter
import im.weshine.stickers.util.ext.ViewUtils
import me.drakeet.multitype.ItemViewBinder

class KeywordResultViewBinder(private val listener: KeywordListener) : ItemViewBinder<KeywordResult, KeywordResultViewBinder.KeywordResultViewHolder>() {
    override fun onBindViewHolder(holder: KeywordResultViewHolder, keywordResult: KeywordResult) {
        holder.itemView.findViewById<TextView>(R.id.tvKeyword).text = keywordResult.name

        val adapter = ItemListAdapter().apply {
            // show is true only for the marked last cell. That click asks for the whole keyword
            // rather than a single image.
            register(Image::class.java, MarkedImageViewBinder(keywordResult, { img, show ->
                if (show) {
                    listener.onKeywordClick(keywordResult.name)
                } else {
                    listener.onImageClick(img)
                }
            }))
        }

        adapter.items.clear()

        holder.itemView.findViewById<RecyclerView>(R.id.rvImages).adapter = adapter

        // When items is null the grid is left with an empty adapter.
        keywordResult.items?.let {
            adapter.items.addAll(it)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): KeywordResultViewHolder {
        val view = inflater.inflate(R.layout.item_keyword_result, parent, false)
        return KeywordResultViewHolder(view)
    }

    class KeywordResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.findViewById<RecyclerView>(R.id.rvImages).layoutManager = GridLayoutManager(itemView.context, 3)

            // This reuses the same spacing rules as the hot-image grid. Adding it in init keeps
            // offsets from stacking when holders are rebound.
            itemView.findViewById<RecyclerView>(R.id.rvImages).addItemDecoration(HotImgViewBinder.GridSpacingItemDecoration(3, ViewUtils.getPixelOffset(R.dimen.gridSpacing), true))
        }

    }

    /**
     * Implemented by the screen that hosts the results. It receives the two kinds of click
     * described above.
     */
    interface KeywordListener {
        fun onImageClick(image: Image)

        fun onKeywordClick(keyword: String)
    }
}
