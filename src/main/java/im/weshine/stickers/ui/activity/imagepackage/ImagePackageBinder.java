/*
 * Binds the empty ImagePackageItem to an end-of-grid row in a multitype list. Creation inflates
 * item_end_view into a plain holder, and binding hands off to bindEndView, which does nothing
 * here.
 */
package im.weshine.stickers.ui.activity.imagepackage;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import im.weshine.stickers.R;

/**
 * 图片宫格-结束视图binder
 */
public class ImagePackageBinder extends me.drakeet.multitype.ItemViewBinder<ImagePackageItem, ImagePackageBinder.ImagePackageViewHolder> {

    @Override
    protected ImagePackageViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return inflateViewHolder(inflater, parent);
    }

    /**
     * Inflates without attaching to the parent, because the RecyclerView adds the row itself. The
     * method is protected, so a subclass can swap the layout.
     */
    protected ImagePackageViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_end_view, parent, false);
        return new ImagePackageViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(ImagePackageViewHolder holder, ImagePackageItem item) {
        bindEndView(holder, item);
    }

    /**
     * Left empty, so the row shows the layout as inflated; a subclass can override it to fill the
     * row from the item.
     */
    protected void bindEndView(ImagePackageViewHolder holder, ImagePackageItem item) {
    }

    static class ImagePackageViewHolder extends RecyclerView.ViewHolder {
        ImagePackageViewHolder(View itemView) {
            super(itemView);
        }
    }
}
