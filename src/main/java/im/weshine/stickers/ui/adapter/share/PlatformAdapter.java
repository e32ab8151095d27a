/*
 * Shows a row of share targets given as string keys. setData replaces the keys and redraws. Each
 * bound cell gets its icon and label from bindPlatform, plus a click listener that reports the
 * cell's position to the registered listener. bindPlatform and PlatformHolder are package-visible,
 * so ShareAdapter reuses the same cell layout and key mapping.
 */
package im.weshine.stickers.ui.adapter.share;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.stickers.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The second row of the share dialog: one cell (icon and label) per platform key such as "store"
 * or "report". A click hands on the cell's position in the list given to setData.
 */
public class PlatformAdapter extends RecyclerView.Adapter<PlatformAdapter.PlatformHolder> {
    private final Context context;
    /**
     * The adapter's own copy of the keys; setData refills it.
     */
    private final ArrayList<String> platforms = new ArrayList<>();
    private OnItemClickListener listener;

    public PlatformAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null list leaves the row empty.
     */
    public void setData(List<String> platforms) {
        this.platforms.clear();
        if (platforms != null) {
            this.platforms.addAll(platforms);
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public PlatformHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlatformHolder(LayoutInflater.from(context).inflate(R.layout.item_share_platform, parent, false));
    }

    @Override
    public void onBindViewHolder(final PlatformHolder holder, int position) {
        bindPlatform(holder, platforms.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured at bind. A cell that has moved
                // reports where it is now, and one being removed reports nothing.
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return platforms.size();
    }

    /**
     * Icon and label of a platform key; a key the app does not know shows itself as the label.
     */
    static void bindPlatform(PlatformHolder holder, String platform) {
        // Known keys pick a drawable and a string resource, which are set after the switch; the
        // default case sets its own views and returns early.
        int icon;
        int label;
        switch (platform) {
            case "WeChatSession":
                icon = R.drawable.ic_share_wechat;
                label = R.string.label_wechat;
                break;
            case "WeChatTimeline":
                icon = R.drawable.ic_share_moments;
                label = R.string.label_wechat_moments;
                break;
            case "QQ":
                icon = R.drawable.ic_share_qq;
                label = R.string.label_qq;
                break;
            case "QZone":
                icon = R.drawable.ic_share_qzone;
                label = R.string.label_qzone;
                break;
            case "DingTalk":
                icon = R.drawable.ic_share_dingtalk;
                label = R.string.label_dingtalk;
                break;
            // The mini program entry reuses the WeChat icon with its own label.
            case "small_program":
                icon = R.drawable.ic_share_wechat;
                label = R.string.label_small_programs;
                break;
            // Two key pairs share the save icon: the image save keys get the save label, and the
            // video save keys get the save-video label.
            case "DownloadImage":
            case "store":
                icon = R.drawable.ic_share_save;
                label = R.string.label_save;
                break;
            case "DownloadVideo":
            case "StoreVideo":
                icon = R.drawable.ic_share_save;
                label = R.string.label_save_video;
                break;
            case "report":
                icon = R.drawable.ic_share_report;
                label = R.string.label_report;
                break;
            default:
                // An unknown key, e.g. "abc", gets the generic more icon with its raw text abc as
                // the label.
                holder.iconView.setImageResource(R.drawable.ic_more);
                holder.labelView.setText(platform);
                return;
        }
        holder.iconView.setImageResource(icon);
        holder.labelView.setText(label);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Holds the icon and label views of item_share_platform; ShareAdapter uses it too.
     */
    static class PlatformHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView iconView;
        final TextView labelView;

        PlatformHolder(View v) {
            super(v);
            iconView = v.findViewById(R.id.image_icon);
            labelView = v.findViewById(R.id.text_label);
        }
    }
}
