/*
 * Keeps its own copy of a list of Tricks and shows one row per trick, with the picture loaded
 * through ImageUtils and the name as text. setData replaces that copy wholesale and rebinds every
 * row. A tap on a row passes that row's Tricks to the OnItemClickListener, if one is set.
 */
package im.weshine.stickers.ui.adapter.tricks;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.Tricks;
import im.weshine.stickers.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/** The rows of TricksListActivity: a trick's picture and name; a tap hands the trick on. */
public class TricksListAdapter extends RecyclerView.Adapter<TricksListAdapter.TricksHolder> {
    private final Context context;
    /**
     * The adapter's own list: setData copies the given items in, so later changes to the caller's
     * list reach the rows only through another setData call.
     */
    private final List<Tricks> tricks = new ArrayList<>();
    private OnItemClickListener listener;

    public TricksListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Clears before adding, so a second call replaces the rows rather than appending to them;
     * notifyDataSetChanged then rebinds every visible row.
     */
    public void setData(List<Tricks> data) {
        tricks.clear();
        tricks.addAll(data);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public TricksHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TricksHolder(LayoutInflater.from(context).inflate(R.layout.item_tricks, parent, false));
    }

    @Override
    public void onBindViewHolder(TricksHolder holder, int position) {
        final Tricks item = tricks.get(position);
        ImageUtils.loadImage(holder.image, item.img);
        holder.name.setText(item.name);
        // The listener is read when the tap happens, not when the row is bound, so a listener set
        // after binding still gets taps; item is captured per bind, so a recycled row reports the
        // trick it shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return tricks.size();
    }

    static class TricksHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView image;
        final TextView name;

        TricksHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.name);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Tricks tricks);
    }
}
