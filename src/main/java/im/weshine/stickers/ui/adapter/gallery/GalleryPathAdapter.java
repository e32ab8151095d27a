/*
 * Lists the gallery's folders, showing each folder's cover image, name and count, and reports
 * which row was tapped. setPaths replaces the whole list and calls notifyDataSetChanged on the
 * main thread, so the data and the views change in the same step. Each bound row sets a click
 * handler that passes its position to OnPathClickListener. Nothing else in the adapter keeps
 * state.
 */
package im.weshine.stickers.ui.adapter.gallery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.GalleryPathBean;
import im.weshine.stickers.share.ThrowingRunnable;
import im.weshine.stickers.util.ImageUtils;
import im.weshine.stickers.util.ScreenUtils;
import im.weshine.stickers.util.ThreadUtils;

import java.util.ArrayList;

/**
 * 相册目录Adapter
 */
public class GalleryPathAdapter extends RecyclerView.Adapter {


    /**
     * Folder entries by adapter position; the list is changed only inside setPaths' main-thread
     * runnable.
     */
    private ArrayList<GalleryPathBean> paths = new ArrayList<>();
    private LayoutInflater inflater;

    private final Context context;

    public GalleryPathAdapter(Context context) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is inflated from gallery_path_item and wrapped in a PathViewHolder that keeps
        // its views.
        View view = inflater.inflate(R.layout.gallery_path_item, null);
        return new PathViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof PathViewHolder) {
            // A null entry leaves the holder's views and click handler as they were from its last
            // bind.
            GalleryPathBean bean = paths.get(position);

            if (bean != null) {
                // The cover is loaded from a file URI and decoded at 50dp square, the same size
                // the gallery grid uses.
                ImageUtils.loadImageResized(((PathViewHolder) holder).thumbnail, ImageUtils.toFileUri(bean.cover), ScreenUtils.dpToPx(50.0F), ScreenUtils.dpToPx(50.0F));
                ((PathViewHolder) holder).pathText.setText(bean.name);
                ((PathViewHolder) holder).sizeText.setText(String.valueOf(bean.size));
                ((PathViewHolder) holder).rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Sends the position captured at bind time, and only when a listener
                            // has been set.
                            listener.onPathClick(position);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    class PathViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView thumbnail;
        ImageView selectIcon;
        TextView pathText;
        TextView sizeText;

        /**
         * The whole inflated row, so that a tap anywhere on the row counts as a folder click.
         */
        View rootView;

        public PathViewHolder(View v) {

            super(v);

            thumbnail = v.findViewById(R.id.imgQueue);
            selectIcon = v.findViewById(R.id.image_select);
            pathText = v.findViewById(R.id.text_path);
            sizeText = v.findViewById(R.id.text_size);

            rootView = v;
        }
    }


    /**
     * 设置数据
     */
    public void setPaths(final ArrayList<GalleryPathBean> pathBeans) {

        // The list changes on the main thread together with its notification.
        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
            @Override
            protected void execute() {
                try {
                    paths.clear();
                    paths.addAll(pathBeans);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                notifyDataSetChanged();
            }
        });
    }


    private OnPathClickListener listener;

    public void setOnPathClickListener(OnPathClickListener listener) {

        this.listener = listener;
    }

    /**
     * Receives the adapter position of the folder row that was tapped.
     */
    public interface OnPathClickListener {
        void onPathClick(int selectPosition);
    }
}
