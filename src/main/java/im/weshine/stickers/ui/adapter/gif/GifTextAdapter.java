/*
 * Shows a list of Bitmaps as tappable images and reports each tap to OnTextClickListener. Every
 * row inflates adapter_gif_text and shows one bitmap in its image_text view. A tap sends the
 * tapped ImageView to the listener, not a position.
 */
package im.weshine.stickers.ui.adapter.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import im.weshine.stickers.R;

import java.util.ArrayList;

/**
 * GIF 备选文字adapter
 */
public class GifTextAdapter extends RecyclerView.Adapter {

    private Context context;
    private OnTextClickListener listener;

    /**
     * Images by adapter position; while this is null the adapter has no items.
     */
    private ArrayList<Bitmap> bitmaps;

    public GifTextAdapter(Context context) {

        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.adapter_gif_text, null);
        return new GifTextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Binds only positions that exist in bitmaps; any other position keeps the holder's old
        // image and click handler.
        if (viewHolder instanceof GifTextViewHolder && position < bitmaps.size()) {
            ((GifTextViewHolder) viewHolder).textImage.setImageBitmap(bitmaps.get(position));

            ((GifTextViewHolder) viewHolder).textImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Only the clicked view is sent, so the listener has to work out which
                        // item it was from that view.
                        listener.onTextClick(v);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {

        // A null list means zero items, which keeps onBindViewHolder from being called while
        // bitmaps is unset.
        return bitmaps == null ? 0 : bitmaps.size();
    }


    static class GifTextViewHolder extends RecyclerView.ViewHolder {

        private final ImageView textImage;

        public GifTextViewHolder(View view) {
            super(view);

            textImage = view.findViewById(R.id.image_text);
        }
    }

    public interface OnTextClickListener {
        void onTextClick(View view);
    }


}
