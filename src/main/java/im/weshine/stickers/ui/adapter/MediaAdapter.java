/*
 * Lists the media chosen for a post as thumbnails, followed by one add cell while fewer than nine
 * are chosen. getItemCount and getItemViewType split the positions: indices inside mediaList bind
 * a thumbnail with a type badge and a remove button, and the index just past the list binds the
 * add cell. Removing an item renumbers the isSelected order of later picks and refreshes the whole
 * list. Taps on thumbnails and on the add cell go to the MediaListener.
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
import im.weshine.stickers.util.DateUtils;
import im.weshine.stickers.util.ImageUtils;
import im.weshine.stickers.util.ScreenUtils;

import java.util.ArrayList;

/**
 * RecyclerView的媒体列表适配器，显示的类型有图片、GIF图、小视频三种
 */

public class MediaAdapter extends RecyclerView.Adapter {

    private MediaListener listener;
    // Max count = 9
    private int maxCount = 9;
    // Media list which has been selected
    private ArrayList<CustomGalleryBean> mediaList = new ArrayList<CustomGalleryBean>();
    private final Context context;
    private LayoutInflater inflater;

    public MediaAdapter(Context context) {
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    class MediaItemViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView imageView;
        View removeButton;
        TextView typeText;

        public MediaItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imgQueue);
            removeButton = itemView.findViewById(R.id.btn_remove_item);
            typeText = itemView.findViewById(R.id.text_type);
        }
    }

    class MediaAddViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        public MediaAddViewHolder(View itemView) {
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
                holder = new MediaAdapter.MediaItemViewHolder(view);
                break;
            default:
                view = inflater.inflate(R.layout.adapter_comment_add, null);
                holder = new MediaAdapter.MediaAddViewHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The add cell reports its own position, which equals mediaList.size(); for example, 3
        // when three items are chosen.
        if (holder instanceof MediaAdapter.MediaAddViewHolder) {
            ((MediaAdapter.MediaAddViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddClick(position);
                    }
                }
            });
        } else if (holder instanceof MediaAdapter.MediaItemViewHolder) {
            // Type-0 holders are bound only for positions below mediaList.size(), so this get
            // stays in range.
            final CustomGalleryBean customGalleryBean = mediaList.get(position);
            if (customGalleryBean != null) {
                String imgPath = "file://" + (customGalleryBean.thumbPath == null ? customGalleryBean.sdcardPath
                        : customGalleryBean.sdcardPath);

                Uri uri = ImageUtils.toFileUri(imgPath);

                // The thumbnail is requested at 30dp by 30dp.
                ImageUtils.loadImageResized(((MediaItemViewHolder) holder).imageView,
                        uri, ScreenUtils.dpToPx(30f), ScreenUtils.dpToPx(30f));

                // The badge follows the type code: 0 hides it, 1 shows GIF, and 2 shows the
                // duration as mm:ss beside a video icon. Other codes change nothing on the badge.
                switch (customGalleryBean.type) {
                    case 0: // Image
                        ((MediaItemViewHolder) holder).typeText.setVisibility(View.GONE);
                        ((MediaItemViewHolder) holder).typeText.setCompoundDrawables(null, null, null, null);
                        break;
                    case 1: // Gif
                        ((MediaItemViewHolder) holder).typeText.setVisibility(View.VISIBLE);
                        ((MediaItemViewHolder) holder).typeText.setText("GIF");
                        ((MediaItemViewHolder) holder).typeText.setCompoundDrawables(null, null, null, null);
                        break;
                    case 2: // Video
                        ((MediaItemViewHolder) holder).typeText.setVisibility(View.VISIBLE);
                        ((MediaItemViewHolder) holder).typeText.setText(DateUtils.formatDate(customGalleryBean.dur, "mm:ss"));

                        Drawable drawable = GifApplication.getInstance().getResources().getDrawable(R.drawable.video_icon);
                        // setCompoundDrawables draws with the drawable's own bounds, so the bounds
                        // are set to its intrinsic size first or the icon would have no size.
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        ((MediaItemViewHolder) holder).typeText.setCompoundDrawables(drawable, null, null, null);
                        break;
                    default:
                }

                ((MediaItemViewHolder) holder).removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mediaList != null) {
                            try {
                                // position is the index captured at bind time. The
                                // notifyDataSetChanged below rebinds every row, so each listener
                                // then holds its current index.
                                CustomGalleryBean customGalleryBean = mediaList.get(position);
                                // Shift the selection order of the items selected after the removed one
                                for (CustomGalleryBean galleryBean : mediaList) {
                                    // The removed item's rank is not greater than itself, so it is
                                    // left alone. With ranks 1, 2 and 3, removing rank 2 leaves
                                    // ranks 1 and 2.
                                    if (galleryBean.isSelected > customGalleryBean.isSelected) {
                                        galleryBean.isSelected--;
                                    }
                                }
                                // The listener is not told about removals made here.
                                mediaList.remove(position);
                                MediaAdapter.this.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                ((MediaItemViewHolder) holder).imageView.setOnClickListener(new View.OnClickListener() {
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
        // One extra "add" item until the maximum is reached
        int size = mediaList.size();
        // For example, 3 items give 4 cells with the add cell last. 9 or more items give exactly 9
        // cells and no add cell, so entries past the ninth are not shown.
        return size >= maxCount ? maxCount : ++size;
    }

    @Override
    public int getItemViewType(int position) {
        // Only one position past the list is ever counted, and it becomes the add cell.
        return position < mediaList.size() ? 0 : 1;
    }

    public ArrayList<CustomGalleryBean> getMediaList() {
        // Returns the live list, so changes a caller makes to it are not followed by an adapter
        // refresh.
        return mediaList;
    }

    public void setMediaList(ArrayList<CustomGalleryBean> mediaList) {
        try {
            // The adapter keeps its own list and copies the entries into it. A null argument
            // throws in addAll, which is caught, so the list is left empty before the refresh.
            this.mediaList.clear();
            this.mediaList.addAll(mediaList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.notifyDataSetChanged();
    }

    public void setListener(MediaListener listener) {
        this.listener = listener;
    }

    public interface MediaListener {
        void onItemClick(int position);
        void onAddClick(int position);
    }
}
