/*
 * Wraps another RecyclerView adapter so the list shows header views first, then the inner
 * adapter's items, then one end row while the inner adapter is non-empty. Positions and view types
 * are worked out on each call from the header count and the inner item count. Headers get
 * headerType and the end row gets endType. Every other position goes to the inner adapter, shifted
 * down by the header count. A lazily built observer is registered on attach and removed on detach,
 * and it replays the inner adapter's change notifications shifted up by the header count.
 */
package im.weshine.stickers.ui.adapter

import android.content.Context
import android.support.v4.util.SparseArrayCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import im.weshine.stickers.R

class AdapterWrapper(private val innerAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Header views keyed by position; onBindViewHolder reads them back using adapter positions 0
     * until the header count as keys.
     */
    private val headerViews = SparseArrayCompat<View>()
    /**
     * Chooses what the end row shows: text while true, the progress bar otherwise.
     */
    private var textVisible = true
    // Forwards inner adapter changes, shifted past the header views
    private val observer by lazy {
        // Kept as one lazily created instance so the object registered in onAttachedToRecyclerView
        // is the same one unregistered in onDetachedFromRecyclerView.
        object :RecyclerView.AdapterDataObserver(){
            override fun onChanged() {
                notifyDataSetChanged()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                notifyItemRangeRemoved(positionStart+headerViews.size(), itemCount)
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
                notifyItemRangeChanged(positionStart+headerViews.size(), itemCount,payload)
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                notifyItemRangeInserted(positionStart+headerViews.size(), itemCount)
            }
        }
    }
    fun addHeaderView(view: View){
        insertHeaderView(headerViews.size(),view)
    }
    /**
     * Stores the view under key index, replacing any view already at that key, then announces one
     * inserted row at that adapter position.
     */
    fun insertHeaderView(index: Int, view: View){
        headerViews.put(index,view)
        notifyItemRangeInserted(index, 1)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView?) {
        innerAdapter.registerAdapterDataObserver(observer)
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView?) {
        super.onDetachedFromRecyclerView(recyclerView)
        innerAdapter.unregisterAdapterDataObserver(observer)
    }
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == headerType){
            return HeadViewHolder.obtain(FrameLayout(context))
        }else if(viewType == endType){
            return EndViewHolder.obtain(View.inflate(context, R.layout.adapter_end, null))

        }
        return innerAdapter.onCreateViewHolder(parent,viewType)
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        if (holder is HeadViewHolder){
            // A header's position is its key in headerViews. The view is first detached from any
            // earlier parent, because a View can have only one parent and addView would throw
            // otherwise.
            val headerView = headerViews.get(position)

            (headerView.parent as? ViewGroup)?.removeView(headerView)
            // A recycled container may still hold the header of another position.
            holder.container.removeAllViews()
            holder.container.addView(headerView)
        }else if (holder is EndViewHolder){
            if (textVisible){
                holder.progressBar?.visibility = View.GONE
                holder.textView?.visibility = View.VISIBLE
            }else{
                holder.progressBar?.visibility = View.VISIBLE
                holder.textView?.visibility = View.GONE
            }

        }else{
            // Inner positions are shifted back by the header count, e.g. with 2 headers, adapter
            // position 4 becomes inner position 2.
            innerAdapter.onBindViewHolder(holder,position - headerViews.size())
        }
    }

    // Headers, inner items and one footer row when the inner adapter has items
    override fun getItemCount(): Int {
        val headerCount = headerViews.size()
        // With 2 headers and 5 inner items this is 8. With 0 inner items the end row is dropped
        // and only the headers are counted.
        return headerCount+innerAdapter.itemCount+if (innerAdapter.itemCount>0)1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        val headerCount = headerViews.size()
        return when {
            // With 2 headers and 5 inner items, positions 0–1 are headers, 2–6 go to the inner
            // adapter as 0–4, and 7 is the end row.
            headerCount > position -> headerType
            position < (headerCount + innerAdapter.itemCount) -> innerAdapter.getItemViewType(position - headerCount)
            else -> endType
        }
    }

    companion object {
        private var TYPE_HEADER = -100
        private var TYPE_END = -200
        private val TAG = AdapterWrapper::class.java.simpleName
        val headerType
            get() = TYPE_HEADER

        val endType
            get() = TYPE_END
    }


    class HeadViewHolder(private val root: View) : RecyclerView.ViewHolder(root) {
        val container: ViewGroup = root as ViewGroup
        companion object {
            fun obtain(convertView: View): HeadViewHolder {
                // Returns the holder stored in the view's tag if there is one; otherwise it
                // creates one and stores it in the tag.
                return if (convertView.tag is HeadViewHolder) {
                    convertView.tag as HeadViewHolder
                } else {
                    HeadViewHolder(convertView).apply {
                        convertView.tag = this
                    }
                }
            }
        }
    }
    class EndViewHolder(private val root: View) : RecyclerView.ViewHolder(root) {
        /**
         * Either may be null when the inflated layout has no view with that id, hence the safe
         * calls in onBindViewHolder.
         */
        val textView:View? = root.findViewById(R.id.text)
        val progressBar:View? = root.findViewById(R.id.progress_bar)
        companion object {
            fun obtain(convertView: View): EndViewHolder {
                return if (convertView.tag is EndViewHolder) {
                    convertView.tag as EndViewHolder
                } else {
                    EndViewHolder(convertView).apply {
                        convertView.tag = this
                    }
                }
            }
        }
    }
}
