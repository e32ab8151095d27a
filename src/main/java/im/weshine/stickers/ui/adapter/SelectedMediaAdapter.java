/*
 * Shows the media picked so far as 68dp thumbnails, each with a type badge and a remove button.
 * Every position is a media item, because getItemCount equals the list size and getItemViewType
 * returns 0 for every index below it. The list is filled by setItems, addItems or clearItems;
 * addItems posts its change to the main thread, while the other two act on the calling thread. A
 * removal renumbers the isSelected order of later picks, refreshes the list and then tells the
 * SelectedMediaListener which index was removed.
 */
package im.weshine.stickers.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.R;
import im.weshine.stickers.bean.CustomGalleryBean;
import im.weshine.stickers.share.ThrowingRunnable;
import im.weshine.stickers.util.DateUtils;
import im.weshine.stickers.util.ImageUtils;
import im.weshine.stickers.util.ScreenUtils;
import im.weshine.stickers.util.ThreadUtils;

import java.util.ArrayList;

/**
 * RecyclerView的媒体选择适配器，显示的类型有图片、GIF图、小视频三种
 */

public class SelectedMediaAdapter extends RecyclerView.Adapter {

    /**
     * Receives thumbnail taps and removals. It may stay null, in which case both events are
     * dropped.
     */
    private SelectedMediaListener listener;

    public interface SelectedMediaListener {
        void onItemClick(int position);

        void onItemRemove(int position);
    }

    // Media list
    private ArrayList<CustomGalleryBean> selectedMedia = new ArrayList<CustomGalleryBean>();
    private final Context context;
    private LayoutInflater inflater;

    public SelectedMediaAdapter(Context context) {
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    class SelectedMediaViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView imageView;
        View removeButton;
        TextView typeText;

        public SelectedMediaViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imgQueue);
            // Replaces the image size from the layout with a 68dp square, once per holder.
            int widthAndHeight = ScreenUtils.dpToPx(68f);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = widthAndHeight;
            layoutParams.height = widthAndHeight;
            imageView.setLayoutParams(layoutParams);
            removeButton = itemView.findViewById(R.id.btn_remove_item);
            typeText = itemView.findViewById(R.id.text_type);
        }
    }

    class SelectedAddViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        public SelectedAddViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 0 gets the thumbnail layout and any other type gets the add layout, matching
        // getItemViewType.
        switch (viewType) {
            case 0:
                View view = inflater.inflate(R.layout.comment_media_item, null);
                holder = new SelectedMediaViewHolder(view);
                break;
            default:
                view = inflater.inflate(R.layout.adapter_comment_add, null);
                holder = new SelectedAddViewHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SelectedAddViewHolder) {
            ((SelectedAddViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        } else if (holder instanceof SelectedMediaViewHolder) {
            // Only type-0 holders reach this branch, and they are bound for indices below
            // selectedMedia.size().
            final CustomGalleryBean customGalleryBean = selectedMedia.get(position);
            if (customGalleryBean != null) {
                String imgPath = "file://" + (customGalleryBean.thumbPath == null ? customGalleryBean.sdcardPath
                        : customGalleryBean.sdcardPath);

                Uri uri = ImageUtils.toFileUri(imgPath);

                // The bitmap is requested at 30dp by 30dp, independent of the 68dp view size set
                // in the holder.
                ImageUtils.loadImageResized(((SelectedMediaViewHolder) holder).imageView,
                        uri, ScreenUtils.dpToPx(30f), ScreenUtils.dpToPx(30f));

                // Type 0 hides the badge, 1 labels it GIF, and 2 shows the duration formatted as
                // mm:ss beside a video icon. Other codes leave the badge as it was last bound.
                switch (customGalleryBean.type) {
                    case 0: // Image
                        ((SelectedMediaViewHolder) holder).typeText.setVisibility(View.GONE);
                        break;
                    case 1: // Gif
                        ((SelectedMediaViewHolder) holder).typeText.setVisibility(View.VISIBLE);
                        ((SelectedMediaViewHolder) holder).typeText.setText("GIF");
                        ((SelectedMediaViewHolder) holder).typeText.setCompoundDrawables(null, null, null, null);
                        break;
                    case 2: // Video
                        ((SelectedMediaViewHolder) holder).typeText.setVisibility(View.VISIBLE);
                        ((SelectedMediaViewHolder) holder).typeText.setText(DateUtils.formatDate(customGalleryBean.dur, "mm:ss"));

                        Drawable drawable = GifApplication.getInstance().getResources().getDrawable(R.drawable.video_icon);
                        // setCompoundDrawables uses the drawable's own bounds, so they are set to
                        // its intrinsic size first or the icon would have no size.
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        ((SelectedMediaViewHolder) holder).typeText.setCompoundDrawables(drawable, null, null, null);
                        break;
                    default:
                }

                ((SelectedMediaViewHolder) holder).removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (selectedMedia != null) {
                            try {
                                // position was captured at bind time. The full refresh below
                                // rebinds each row, so later taps use current indices.
                                CustomGalleryBean customGalleryBean = selectedMedia.get(position);
                                // Shift the selection order of the items selected after the removed one
                                for (CustomGalleryBean galleryBean : selectedMedia) {
                                    // With picks ranked 1, 3 and 2, removing the rank-3 item
                                    // leaves 1 and 2 unchanged. Removing rank 1 instead turns the
                                    // remaining ranks into 2 and 1.
                                    if (galleryBean.isSelected > customGalleryBean.isSelected) {
                                        galleryBean.isSelected--;
                                    }
                                }
                                selectedMedia.remove(position);
                                SelectedMediaAdapter.this.notifyDataSetChanged();
                                if (listener != null) {
                                    // The index passed is the removed one, sent after the list has
                                    // already shrunk. At that index the list now holds the next
                                    // item, or nothing if the removed item was last.
                                    listener.onItemRemove(position);
                                }
                            } catch (Exception e) {
                                // Failures, such as an index past the end, are printed and
                                // swallowed.
                                e.printStackTrace();
                            }
                        }
                    }
                });

                ((SelectedMediaViewHolder) holder).imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemClick(position);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // No extra slot is counted, so every visible row is a media item.
        return selectedMedia.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for every index that getItemCount offers.
        return position < selectedMedia.size() ? 0 : 1;
    }

    /**
     * A null list throws inside addAll, which is caught and logged, and the refresh still runs.
     */
    public void addItems(final ArrayList<CustomGalleryBean> items) {
        // The list change and the refresh are posted together to the main thread, so this can be
        // called from a background thread.
        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
            @Override
            protected void execute() {
                try {
                    selectedMedia.addAll(items);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                SelectedMediaAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public ArrayList<CustomGalleryBean> getItems() {
        // Returns the live list; callers that change it must refresh the adapter themselves.
        return selectedMedia;
    }

    public void setItems(ArrayList<CustomGalleryBean> items) {
        try {
            // Clears the list, then copies the entries in. A null argument throws in addAll, which
            // is caught, so the list is left empty before the refresh.
            selectedMedia.clear();
            selectedMedia.addAll(items);
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    public void setListener(SelectedMediaListener listener) {
        this.listener = listener;
    }

    public void clearItems() {
        // Runs on the calling thread, unlike addItems, which posts its change.
        selectedMedia.clear();
        notifyDataSetChanged();
    }

}
