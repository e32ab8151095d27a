/*
 * Shows hot search words in a grid padded to a multiple of three cells, each word optionally
 * carrying a badge chosen by its color field. setHotWords copies the words and refreshes;
 * getItemCount adds blank placeholder cells; onBindViewHolder fills real cells and clears the
 * padding ones. A tap passes the cell's name TextView to the registered listener.
 */
package im.weshine.stickers.ui.adapter.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.SearchHot;

import java.util.ArrayList;
import java.util.List;

public class HotSearchAdapter extends RecyclerView.Adapter {
    private ArrayList<SearchHot> hotWords;
    private OnHotClickListener listener;

    /**
     * A null argument is ignored and the current words remain; otherwise the adapter's list is
     * replaced with a copy of the given entries.
     */
    public void setHotWords(List<SearchHot> hotWords) {
        if (hotWords != null) {
            if (this.hotWords == null) {
                this.hotWords = new ArrayList<SearchHot>();
            } else {
                this.hotWords.clear();
            }
            this.hotWords.addAll(hotWords);
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = View.inflate(parent.getContext(), R.layout.adapter_hot, null);
        return new HotHolder(convertView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HotHolder) {
            // Positions at or beyond the word count are blank placeholder cells, cleared of the
            // text, tag and listener a recycled holder may carry.
            if (position < hotWords.size()) {
                final SearchHot hot = hotWords.get(position);
                if (hot != null) {
                    ((HotHolder) holder).nameView.setText(hot.name);
                    // A switch on a null String throws NullPointerException in Java, so null and
                    // empty colors are handled first by hiding the badge.
                    if (hot.color == null || hot.color.isEmpty()) {
                        ((HotHolder) holder).typeView.setVisibility(View.GONE);
                    } else {
                        // Matching is exact and case-sensitive: "hot" shows 热 on red, "new" shows
                        // 新 on green, "selfmade" shows 自制, and any other value, such as "Hot",
                        // hides the badge.
                        switch (hot.color) {
                            case "hot":
                                ((HotHolder) holder).typeView.setVisibility(View.VISIBLE);
                                ((HotHolder) holder).typeView.setText("热");
                                ((HotHolder) holder).typeView.setBackgroundResource(R.drawable.rect_red);
                                break;
                            case "new":
                                ((HotHolder) holder).typeView.setVisibility(View.VISIBLE);
                                ((HotHolder) holder).typeView.setText("新");
                                ((HotHolder) holder).typeView.setBackgroundResource(R.drawable.rect_green);
                                break;
                            case "selfmade":
                                ((HotHolder) holder).typeView.setVisibility(View.VISIBLE);
                                ((HotHolder) holder).typeView.setText("自制");
                                ((HotHolder) holder).typeView.setBackgroundResource(R.drawable.rect_red_ff74);
                                break;
                            default:
                                ((HotHolder) holder).typeView.setVisibility(View.GONE);
                        }
                    }
                    ((HotHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                // The listener receives the name TextView and reads the word from
                                // its current text.
                                listener.onHotClick(((HotHolder) holder).nameView);
                            }
                        }
                    });
                }
            } else {
                ((HotHolder) holder).nameView.setText("");
                ((HotHolder) holder).typeView.setVisibility(View.GONE);
                ((HotHolder) holder).itemView.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (hotWords != null) {
            // For example, 7 words give 7 % 3 = 1, so 3 - 1 = 2 placeholders are added and the
            // count is 9, with positions 7 and 8 blank; 9 words give 9 and 0 words give 0.
            int itemSize = hotWords.size();
            // 空占位
            return itemSize + (itemSize % 3 == 0 ? 0 : 3 - itemSize % 3);
        } else {
            return 0;
        }
    }

    public void setOnHotClickListener(OnHotClickListener listener) {
        this.listener = listener;
    }

    public interface OnHotClickListener {
        public void onHotClick(TextView item);
    }

    static class HotHolder extends RecyclerView.ViewHolder {
        private final View itemView;
        private final TextView nameView;
        private final TextView typeView;

        /**
         * The holder keeps the root view for click handling, plus the word and badge text views.
         */
        public HotHolder(View v) {
            super(v);
            itemView = v;
            nameView = v.findViewById(R.id.text_content);
            typeView = v.findViewById(R.id.text_type);
        }
    }
}
