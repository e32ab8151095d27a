/*
 * Shows a list of emoji images in a RecyclerView, one image per row, and reports taps by position.
 * setImages refills the adapter's own list and asks for a full rebind. onBindViewHolder loads each
 * entry's origin_url into the row's drawee view through ImageUtils. A listener registered with
 * setOnImageClickListener receives the tapped position.
 */
package im.weshine.stickers.ui.adapter.emoji;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.EmojiList;
import im.weshine.stickers.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class BigEmojiAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<EmojiList.Image> images;
    private OnBigEmojiClickListener listener;

    /**
     * A null argument is ignored and the current rows stay. Otherwise the entries are copied into
     * the adapter's own ArrayList, so later edits to the caller's list are not seen until
     * setImages is called again.
     */
    public void setImages(List<EmojiList.Image> images) {
        if (images != null) {
            if (this.images == null){
                this.images = new ArrayList<EmojiList.Image>();
            }else {
                this.images.clear();
            }
            this.images.addAll(images);
            notifyDataSetChanged();
        }
    }

    public BigEmojiAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context given to the constructor inflates every row; with a null root the layout
        // manager supplies the row's layout params.
        View convertView = View.inflate(context, R.layout.adapter_big_emoji, null);
        // A freshly inflated view normally has no tag yet, so from builds a new holder and stores
        // it in the tag.
        return BigEmojiHolder.from(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Positions outside the held list are skipped rather than read, so a stale bind cannot
        // throw IndexOutOfBoundsException.
        if (holder instanceof BigEmojiHolder && images != null && position < images.size()) {
            EmojiList.Image image = images.get(position);
            if (image != null) {
                ImageUtils.loadImage(((BigEmojiHolder) holder).imageView, image.images.origin_url);
                ((BigEmojiHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            // The position is the one captured at bind time; setImages triggers a
                            // full rebind, so rows get current positions after each refill.
                            listener.onItemClick(position);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return images == null ? 0 : images.size();
    }

    public void setOnImageClickListener(OnBigEmojiClickListener listener) {
        this.listener = listener;
    }

    public interface OnBigEmojiClickListener {
        public void onItemClick(int position);
    }

    static class BigEmojiHolder extends RecyclerView.ViewHolder {
        private final View itemView;
        private final SimpleDraweeView imageView;

        BigEmojiHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            imageView = itemView.findViewById(R.id.img);
        }

        /**
         * Returns the holder cached in the view's tag if there is one, otherwise creates it and
         * caches it there.
         */
        public static BigEmojiHolder from(View convertView) {
            BigEmojiHolder holder = (BigEmojiHolder) convertView.getTag();
            if (holder == null) {
                holder = new BigEmojiHolder(convertView);
                convertView.setTag(holder);
            }
            return holder;
        }
    }
}
