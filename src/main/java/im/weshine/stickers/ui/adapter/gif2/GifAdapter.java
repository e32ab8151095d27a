/*
 * Lists emotions as rows with a title and an image, and passes the tapped Emotion object to a
 * listener. setEmotions copies the given entries into the adapter's own list and refreshes all
 * rows. Each row shows the entry's name and loads its img URL through ImageUtils;
 * setOnEmotionClickListener registers the receiver of taps.
 */
package im.weshine.stickers.ui.adapter.gif2;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.Emotions;
import im.weshine.stickers.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class GifAdapter extends RecyclerView.Adapter {
    private ArrayList<Emotions.Emotion> emotions;
    private OnGifClickListener listener;

    /**
     * A null argument is ignored, keeping the current rows; an empty list clears them.
     */
    public void setEmotions(List<Emotions.Emotion> emotions) {
        if (emotions != null) {
            if (this.emotions == null) {
                this.emotions = new ArrayList<>();
            } else {
                this.emotions.clear();
            }
            this.emotions.addAll(emotions);
            notifyDataSetChanged();
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows inflate with the RecyclerView's own context, so this adapter needs no Context
        // field.
        View view = View.inflate(parent.getContext(), R.layout.gif_item, null);
        return new GifHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GifHolder) {
            // emotions needs no null check here: RecyclerView binds only while getItemCount is
            // above zero, which requires a non-null list.
            if (position < emotions.size()) {
                final Emotions.Emotion emotion = emotions.get(position);
                // A null entry binds nothing to the row.
                if (emotion != null) {
                    ((GifHolder) holder).titleView.setText(emotion.name);
                    ImageUtils.loadImage(((GifHolder) holder).imageView, emotion.img);
                    ((GifHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                // The listener gets the bound Emotion object itself rather than
                                // its position.
                                listener.onEmotionClick(emotion);
                            }
                        }
                    });
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        return emotions == null ? 0 : emotions.size();
    }

    public void setOnEmotionClickListener(OnGifClickListener listener) {
        this.listener = listener;
    }

    public interface OnGifClickListener {
        public void onEmotionClick(Emotions.Emotion emotion);
    }

    static class GifHolder extends RecyclerView.ViewHolder {
        private final View itemView;
        private final SimpleDraweeView imageView;
        private final TextView titleView;

        GifHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            imageView = itemView.findViewById(R.id.imgQueue);
            titleView = itemView.findViewById(R.id.text_title);
        }
    }
}
