/*
 * Adapts Category items to a RecyclerView through the multitype binder contract.
 * onCreateViewHolder inflates item_home_category into a CategoryViewHolder, and onBindViewHolder
 * casts the holder and item and passes them to bindCategory, which is empty here and is the hook
 * that subclasses override.
 */
package im.weshine.stickers.ui.fragment.home;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.home.Category;

public class CategoryBinder extends me.drakeet.multitype.ItemViewBinder {

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        // Both casts assume that this binder is registered only for Category items and only
        // receives holders it created itself; anything else throws ClassCastException.
        bindCategory((CategoryViewHolder) holder, (Category) item);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createCategoryView(inflater, parent);
    }

    protected CategoryViewHolder createCategoryView(LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(R.layout.item_home_category, parent, false);
        return new CategoryViewHolder(v);
    }

    protected void bindCategory(CategoryViewHolder vh, Category category) {
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {

        CategoryViewHolder(View itemView) {
            super(itemView);
        }
    }
}
