/*
 * Shows search suggestions in one of two modes, selected by whether keyword is set. setSuggestions
 * fills plain text rows sorted by SearchSugg's natural order, and a tap passes the row's text to
 * onDirectSearch. setKeyword instead builds two rows from string resources, direct search and
 * create gif, shown with a title layout; tapping them passes the raw keyword to onDirectSearch or
 * onCreateGif. getItemViewType picks the layout, and onBindViewHolder binds according to the
 * holder type created.
 */
package im.weshine.stickers.ui.adapter.search;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.R;
import im.weshine.stickers.bean.SearchSugg;

import java.util.ArrayList;
import java.util.Arrays;

public class SearchSuggAdapter extends RecyclerView.Adapter {
    /**
     * keyword is set only by setKeyword, and setSuggestions clears it.
     */
    private String keyword;
    private Context context;
    private ArrayList<SearchSugg> suggestions;
    private OnSuggestionClickListener listener;

    /**
     * A null or empty list is ignored and the previous suggestions stay. Arrays.sort uses the
     * natural ordering of SearchSugg and sorts a copy, leaving the caller's list unchanged. The
     * keyword of an earlier setKeyword is dropped, so these rows are plain suggestions.
     */
    public void setSuggestions(ArrayList<SearchSugg> searchSuggs) {
        if (searchSuggs != null && !searchSuggs.isEmpty()) {
            keyword = null;
            if (suggestions == null) {
                suggestions = new ArrayList<SearchSugg>();
            } else {
                suggestions.clear();
            }
            SearchSugg[] array = new SearchSugg[searchSuggs.size()];
            searchSuggs.toArray(array);
            Arrays.sort(array);
            for (SearchSugg sugg : array) {
                suggestions.add(sugg);
            }
            notifyDataSetChanged();
        }
    }

    public SearchSuggAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;
        // View type 1 builds the title layout; every other type falls back to the plain layout.
        switch (viewType) {
            case 1:
                view = View.inflate(context, R.layout.adapter_tips_go_magic, null);
                holder = new GoMagicHolder(view);
                break;
            case 2:
                view = View.inflate(context, R.layout.adapter_tips, null);
                holder = new TipsHolder(view);
                break;
            default:
                view = View.inflate(context, R.layout.adapter_tips, null);
                holder = new TipsHolder(view);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // suggestions is not null-checked because RecyclerView binds only while getItemCount is
        // above zero, which needs a non-empty list.
        if (holder instanceof TipsHolder) {
            ((TipsHolder) holder).textView.setText(suggestions.get(position).name);
            ((TipsHolder) holder).textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null && view instanceof TextView) {
                        final CharSequence text = ((TextView) view).getText();
                        // The callback receives the text shown on the row, which is the
                        // suggestion's name.
                        listener.onDirectSearch(text == null ? null : text.toString());
                    }
                }
            });
        }else if (holder instanceof GoMagicHolder){
            ((GoMagicHolder) holder).textView.setText(suggestions.get(position).name);
            // In keyword mode the list holds exactly the two rows setKeyword built, direct search
            // at position 0 and create gif at 1, so both the title and the callback follow that
            // order.
            final String title = position == 0? "直接搜索":"神配图";
            ((GoMagicHolder) holder).titleView.setText(title);
            ((GoMagicHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        if (position == 0){
                            // Both rows pass the unformatted keyword, not the formatted row text.
                            listener.onDirectSearch(keyword);
                        }else {
                            listener.onCreateGif(keyword);
                        }
                    }

                }
            });
        }
    }

    /**
     * Every position gets the same type for a given list. The go-magic layout is used only for
     * exactly two entries whose first entry contains the keyword, which matches what setKeyword
     * builds; setSuggestions clears the keyword, so server suggestions never get it.
     */
    @Override
    public int getItemViewType(int position) {
        // 是否需要创建动图
        if (suggestions != null && !suggestions.isEmpty() && keyword != null &&
                suggestions.size() == 2 && suggestions
                .get(0) != null && suggestions.get(0).name != null &&
                suggestions.get(0).name.contains(keyword)) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public int getItemCount() {
        // Null and empty lists both count as zero rows.
        return suggestions != null && !suggestions.isEmpty() ? suggestions.size() : 0;
    }

    public void setOnSuggestionClickListener(OnSuggestionClickListener listener) {
        this.listener = listener;
    }

    public void setKeyword(String keyword) {
        // Null or blank input such as "  " is ignored and the previous rows stay; a keyword with
        // surrounding spaces is stored untrimmed.
        if (keyword != null && !keyword.trim().isEmpty()) {
            this.keyword = keyword;
            if (suggestions == null) {
                suggestions = new ArrayList<SearchSugg>();
            } else {
                suggestions.clear();
            }
            // Resources come from the application instance rather than the context passed to the
            // constructor.
            final Resources resources = GifApplication.getInstance().getResources();
            // 直接搜索
            final SearchSugg directSearch = new SearchSugg();
            // getItemViewType uses the title layout only when this formatted text contains the
            // keyword, so both the text and the layout depend on the resource's format
            // placeholder.
            directSearch.name = String.format(resources.getString(R.string.gif_about), this.keyword);
            suggestions.add(directSearch);
            // 神配图
            final SearchSugg createGif = new SearchSugg();
            createGif.name = String.format(resources.getString(R.string.create_gif), this.keyword);
            suggestions.add(createGif);
            notifyDataSetChanged();
        }
    }

    public interface OnSuggestionClickListener {
        public void onDirectSearch(String item);

        public void onCreateGif(String item);
    }

    static class TipsHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        public TipsHolder(View v) {
            super(v);
            textView = v.findViewById(R.id.text_content);
        }
    }

    // 创建gif布局
    static class GoMagicHolder extends RecyclerView.ViewHolder {
        /**
         * textView shows the row text and titleView the position-based title; itemView takes the
         * click.
         */
        private final TextView textView,titleView;
        private final View itemView;

        public GoMagicHolder(View v) {
            super(v);
            this.itemView = v;
            textView = v.findViewById(R.id.text_content);
            titleView = v.findViewById(R.id.text_title);
        }
    }
}
