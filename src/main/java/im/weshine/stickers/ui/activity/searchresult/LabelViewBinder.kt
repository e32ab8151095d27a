/*
 * Renders a Label as a heading row: the name goes into the text view and icon is set as a drawable
 * resource. No click is wired here. Each bind overwrites both values, so a recycled holder keeps
 * nothing from its previous label.
 */
package im.weshine.stickers.ui.activity.searchresult

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import im.weshine.stickers.R
import me.drakeet.multitype.ItemViewBinder

class LabelViewBinder : ItemViewBinder<Label, LabelViewBinder.LabelViewHolder>() {
    override fun onBindViewHolder(holder: LabelViewHolder, label: Label) {
        holder.itemView.findViewById<TextView>(R.id.tvLabel).text = label.name
        holder.itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(label.icon)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): LabelViewHolder {
        val view = inflater.inflate(R.layout.item_label, parent, false)
        return LabelViewHolder(view)
    }

    class LabelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
