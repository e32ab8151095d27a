/*
 * Shows related emoji packages as image rows and hands the tapped package to a listener.
 * onBindViewHolder picks the URL to load for each entry, preferring an animated fixed_w URL
 * containing "t3_" and otherwise the still variant when one exists. getItemCount and
 * onBindViewHolder both read the packages list, guarding against null and against positions past
 * its end.
 */
package im.weshine.stickers.ui.adapter.emoji;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.EmojiPackage;
import im.weshine.stickers.util.ImageUtils;
import im.weshine.stickers.util.StringUtils;

import java.util.ArrayList;

public class EmojiPackageAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<EmojiPackage.Related> packages;
    private OnPackageClickListener listener;

    /**
     * The context is kept only to inflate row layouts in onCreateViewHolder.
     */
    public EmojiPackageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = View.inflate(context, R.layout.adapter_emoji_list, null);
        return PackageHolder.from(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof PackageHolder && packages != null && position < packages.size()) {
            final EmojiPackage.Related related = packages.get(position);
            if (related != null) {
                // Entries without a fixed_w url get neither an image nor a click listener; those a
                // recycled row carries are cleared.
                if (related.images != null && related.images.fixed_w != null && !StringUtils
                        .isNullOrEmpty(related.images.fixed_w.url)) {
                    // For example, a fixed_w URL containing "t3_" is loaded as is; one without it
                    // is swapped for fixed_w_still.url, or kept when the still URL is null or
                    // empty.
                    String imageUrl = related.images.fixed_w.url;
                    // 非 t3_ 链接换成静图
                    if (!imageUrl.contains("t3_")) {
                        if (related.images.fixed_w_still != null && !StringUtils
                                .isNullOrEmpty(related.images.fixed_w_still.url)){
                            imageUrl = related.images.fixed_w_still.url;
                        }
                    }
                    ImageUtils.loadImage(((PackageHolder) holder).imageView, imageUrl);
                    ((PackageHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                // The click reports the Related object bound to this row, captured
                                // as a final local, not a position that could shift.
                                listener.onPackageClick(related);
                            }
                        }
                    });
                } else {
                    ImageUtils.loadImage(((PackageHolder) holder).imageView, (String) null);
                    ((PackageHolder) holder).itemView.setOnClickListener(null);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so RecyclerView never calls onBindViewHolder until a
        // list exists.
        return packages == null ? 0 : packages.size();
    }

    public interface OnPackageClickListener {
        public void onPackageClick(EmojiPackage.Related item);
    }

    static class PackageHolder extends RecyclerView.ViewHolder {
        private final View itemView;
        private final SimpleDraweeView imageView;

        PackageHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            imageView = itemView.findViewById(R.id.img);
        }

        /**
         * Reuses the holder cached in the view tag when present; otherwise creates one and caches
         * it.
         */
        public static PackageHolder from(View convertView) {
            PackageHolder holder = (PackageHolder) convertView.getTag();
            if (holder == null) {
                holder = new PackageHolder(convertView);
                convertView.setTag(holder);
            }
            return holder;
        }
    }

}
