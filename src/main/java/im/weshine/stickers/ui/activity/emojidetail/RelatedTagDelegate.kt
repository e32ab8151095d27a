/*
 * Inflates item_related_tag as a fixed row for the EmojiDetailPlaceholder item. Binding does
 * nothing, so the row always looks exactly as inflated, whatever the item holds.
 */
package im.weshine.stickers.ui.activity.emojidetail

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import im.weshine.stickers.R
import me.drakeet.multitype.ItemViewBinder

/**
 * 标签栏
 */
class RelatedTagDelegate : ItemViewBinder<EmojiDetailPlaceholder, RelatedTagDelegate.RelatedTagHolder>() {
    protected override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): RelatedTagHolder {
        return RelatedTagHolder(inflater.inflate(R.layout.item_related_tag, parent, false))
    }

    class RelatedTagHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    protected override fun onBindViewHolder(holder: RelatedTagHolder, item: EmojiDetailPlaceholder) {
    }

}
