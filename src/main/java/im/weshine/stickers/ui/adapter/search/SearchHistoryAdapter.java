/*
 * Shows recent search strings, three while collapsed and up to ten after expand, persisted through
 * UserPrefs. load builds a SearchHis from stored history with the same limit of 10 used by save
 * and getItemCount. add, clear, expand and the per-row remove button each edit the history,
 * rebind, and call refreshState. refreshState derives a state code from the visible count and
 * reports changes to the history-change listener; save writes the current entries back.
 */
package im.weshine.stickers.ui.adapter.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.SearchHis;
import im.weshine.stickers.prefs.UserPrefs;

public class SearchHistoryAdapter extends RecyclerView.Adapter {
    private Context context;
    private SearchHis<String> history;
    /**
     * Nothing in this class sets expanded back to false once expand has run.
     */
    private boolean expanded = false;
    /**
     * state is 0 with no history, 1 when collapsed with hidden entries, 2 otherwise; visibleCount
     * is rewritten on every getItemCount call.
     */
    private int state, visibleCount;
    private OnHistoryItemClickListener itemClickListener;
    private OnHistoryChangeListener changeListener;

    public SearchHistoryAdapter(Context context) {
        this.context = context;
        // load runs before any change listener can be registered, so the initial state is not
        // reported; callers read it with getState.
        load();
    }

    public void expand() {
        expanded = true;
        // expanded is set even with three or fewer entries, but a rebind is only requested when
        // expanding would reveal more rows.
        if (history != null && history.size() > 3) {
            notifyDataSetChanged();
            refreshState();
            //显示全部记录
        }
    }

    public void add(String item) {
        // history is non-null here because the constructor always calls load.
        history.put(item);
        notifyDataSetChanged();
        refreshState();
    }

    public void save() {
        // Persists the current entries with the same limit of 10 used by load.
        UserPrefs.setSearchHistory(history.get(), 10);
    }

    public void clear() {
        history.clear();
        notifyDataSetChanged();
        refreshState();
    }

    public void load() {
        history = new SearchHis<>(10, UserPrefs.getSearchHistory(10));
        refreshState();
    }

    // 刷新状态
    private void refreshState() {
        // state starts at its default of 0, so an empty history at first load reports no change.
        // For example, 5 entries collapsed give a count of 3 with size above 3, so state 1; after
        // expand the count is 5, so state 2; 2 entries give a count of 2 and fall to the last
        // branch, also state 2.
        int oldState = state, newState;
        if (history.size() <= 0) {
            newState = 0;//无历史记录
        } else if (getItemCount() == 3 && history.size() > 3) {
            newState = 1;//折叠，还有未显示的记录
        } else if (getItemCount() > 3) {
            newState = 2;//展开
        } else {
            newState = 2;
        }

        if (newState != oldState) {
            state = newState;
            if (changeListener != null) changeListener.onStateChanged(state);
        }
    }

    public int getState() {
        return state;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.adapter_history, null);
        return new HistoryHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof HistoryHolder) {
            ((HistoryHolder) holder).textView.setText(history.get(position));
            ((HistoryHolder) holder).textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null && view instanceof TextView) {
                        itemClickListener.onItemClick((TextView) view);
                    }
                }
            });
            ((HistoryHolder) holder).removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes by the position captured at bind time; the full rebind that follows
                    // gives remaining rows their new positions.
                    history.remove(position);
                    notifyDataSetChanged();
                    refreshState();
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // Collapsed shows at most 3 entries and expanded at most 10; for example 12 entries give
        // 3, then 10 after expand.
        if (history == null) {
            visibleCount = 0;
        } else {
            int size = history.size();
            if (!expanded) {
                visibleCount = size >= 3 ? 3 : size;
            } else {
                visibleCount = size >= 10 ? 10 : size;
            }
        }
        return visibleCount;
    }

    public void setOnItemClickListener(OnHistoryItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnHistoryChangeListener(OnHistoryChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public interface OnHistoryChangeListener {
        public void onStateChanged(int state);
    }

    public interface OnHistoryItemClickListener {
        public void onItemClick(TextView item);
    }

    class HistoryHolder extends RecyclerView.ViewHolder {
        private final TextView textView;
        private final ImageView removeButton;

        public HistoryHolder(View v) {
            super(v);
            textView = v.findViewById(R.id.text_content);
            removeButton = v.findViewById(R.id.btn_remove_item);
        }
    }
}
