/*
 * Shows the share row, mixing built-in platform keys with a page's custom buttons. setData stores
 * both lists. onBindViewHolder asks customIndex whether an entry names a custom button, then binds
 * either that button's url icon and title or the shared platform cell. The click listener it sets
 * reports custom buttons and platforms differently.
 */
package im.weshine.stickers.ui.adapter.share;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.JSShare;
import im.weshine.stickers.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The share row of the share dialog: one cell per entry of the targets list. An entry is a platform
 * key ("QQ", "WeChatSession"...) or, for a page's custom button, its index in the custom list as a
 * string; a custom cell shows that button's icon url and title.
 * <p>
 * A click hands on (position in the targets, false, null) for a platform and (index in the custom
 * list, true, the button's callback) for a custom button.
 */
public class ShareAdapter extends RecyclerView.Adapter<PlatformAdapter.PlatformHolder> {
    private final Context context;
    private final ArrayList<String> targets = new ArrayList<>();
    /**
     * Kept as given, not copied; custom indices point into it.
     */
    private List<JSShare.Platform> customPlatforms;
    private OnShareClickListener listener;

    public ShareAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<String> targets, List<JSShare.Platform> customPlatforms) {
        this.targets.clear();
        if (targets != null) {
            this.targets.addAll(targets);
        }
        this.customPlatforms = customPlatforms;
        notifyDataSetChanged();
    }

    public void setOnShareClickListener(OnShareClickListener listener) {
        this.listener = listener;
    }

    @Override
    public PlatformAdapter.PlatformHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlatformAdapter.PlatformHolder(LayoutInflater.from(context).inflate(R.layout.item_share_platform, parent, false));
    }

    @Override
    public void onBindViewHolder(final PlatformAdapter.PlatformHolder holder, int position) {
        String target = targets.get(position);
        // Worked out once at bind and kept by the click listener.
        final int customIndex = customIndex(target);
        if (customIndex >= 0) {
            JSShare.Platform platform = customPlatforms.get(customIndex);
            // The custom icon is loaded from a url through ImageUtils rather than set from a
            // drawable.
            ImageUtils.loadImage(holder.iconView, platform.icon);
            holder.labelView.setText(platform.title);
        } else {
            PlatformAdapter.bindPlatform(holder, target);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (listener == null || position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (customIndex >= 0) {
                    listener.onShareClick(customIndex, true, customPlatforms.get(customIndex).callback);
                } else {
                    // Only platform clicks use the live adapter position.
                    listener.onShareClick(position, false, null);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return targets.size();
    }

    /** The custom list index an entry stands for, or -1 for a platform key. */
    private int customIndex(String target) {
        // Only all-digit entries can be custom, so "-1" or "2a" stay platform keys; without a
        // custom list every entry is a platform key.
        if (customPlatforms == null || target == null || !target.matches("\\d+")) {
            return -1;
        }
        int index = Integer.parseInt(target);
        // An index past the end of the list falls back to a platform key. For example, "5" with
        // two custom buttons is bound by bindPlatform, which shows the text 5 with the more icon.
        return index < customPlatforms.size() ? index : -1;
    }

    public interface OnShareClickListener {
        /**
         * is3rd tells which meaning position has; callback is null for platforms.
         */
        void onShareClick(int position, boolean is3rd, String callback);
    }
}
