/*
 * Shows gallery media as thumbnails in a RecyclerView and can number the items the user picks, in
 * the order they were picked. setBeans and addBeans fill the list and post notifyDataSetChanged to
 * the main thread. onBindViewHolder loads each thumbnail, sets its type label, and sends clicks to
 * OnItemSelectListener with the number badge and the position. toggleSelect takes that same badge
 * and position. It checks the limits, then updates three things together: each bean's isSelected
 * number, the ordered selectedBeans list and the badges in selectedViews. setMultiSelect affects
 * only holders created after it is called, because badge visibility is set when a holder is made.
 */
package im.weshine.stickers.ui.adapter.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import im.weshine.stickers.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册适配器
 */
public class GalleryAdapter extends RecyclerView.Adapter {

    /**
     * Items shown by the adapter, indexed by adapter position; every bind, click and toggle reads
     * them by position.
     */
    private ArrayList<CustomGalleryBean> beans = new ArrayList<>();
    /**
     * Badge TextViews that currently show a selection number; on deselect their texts are
     * renumbered so they stay one apart in order.
     */
    private ArrayList<View> selectedViews;
    private boolean multiSelect;
    private LayoutInflater inflater;
    private final Context context;
    /**
     * Number of selected items; toggleSelect ends by setting it to selectedBeans.size(), so the
     * two stay in step.
     */
    private int selectedCount = 0;

    /**
     * Upper limit on selections checked in toggleSelect; it can be changed through setMaxSelect.
     */
    private int maxSelect = 9;

    /**
     * Selected beans in the order they were picked; a bean's position in this list plus one is its
     * isSelected number.
     */
    private ArrayList<CustomGalleryBean> selectedBeans;

    public void setMaxSelect(int maxSelect) {
        this.maxSelect = maxSelect;
    }

    public GalleryAdapter(Context context) {

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.gallery_item, null);

        GalleryViewHolder holder = new GalleryViewHolder(view);

        // Badge visibility is fixed here when the holder is created, so changing multiSelect later
        // leaves existing holders as they are.
        if (multiSelect) {
            holder.selectedBadge.setVisibility(View.VISIBLE);
        } else {
            holder.selectedBadge.setVisibility(View.GONE);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof GalleryViewHolder) {

            final CustomGalleryBean bean = beans.get(position);
            if (bean != null) {
                String path;
                // Uses the thumbnail only when thumbPath names an existing regular file; otherwise
                // it loads the original at sdcardPath.
                if (bean.thumbPath == null) {
                    path = bean.sdcardPath;
                } else {
                    File file = new File(bean.thumbPath);
                    if (bean.thumbPath != null && file.exists() && file.isFile()) {
                        path = bean.thumbPath;
                    } else {
                        path = bean.sdcardPath;
                    }
                }

                // Decodes at 50dp square, so a full-size original is not loaded into a small grid
                // cell.
                ImageUtils.loadImageResized(((GalleryViewHolder) holder).thumbnail, ImageUtils.toFileUri(path), ScreenUtils.dpToPx(50.0F), ScreenUtils.dpToPx(50.0F));

                // Type 0 hides the label, 1 shows "GIF", and 2 shows the duration, formatted by
                // DateUtils with an mm:ss pattern, plus a video icon; other values leave the label
                // as the recycled holder had it.
                switch (bean.type) {
                    case 0:
                        ((GalleryViewHolder) holder).typeLabel.setVisibility(View.GONE);
                        break;
                    case 1:
                        ((GalleryViewHolder) holder).typeLabel.setVisibility(View.VISIBLE);
                        ((GalleryViewHolder) holder).typeLabel.setText("GIF");
                        ((GalleryViewHolder) holder).typeLabel.setCompoundDrawables(null, null, null, null);
                        break;
                    case 2:
                        ((GalleryViewHolder) holder).typeLabel.setVisibility(View.VISIBLE);
                        ((GalleryViewHolder) holder).typeLabel.setText(DateUtils.formatDate(bean.dur, "mm:ss"));
                        Drawable drawable = GifApplication.getInstance().getResources().getDrawable(R.drawable.video_icon);
                        // setCompoundDrawables draws only drawables that have bounds, so they are
                        // set to the icon's own size.
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        ((GalleryViewHolder) holder).typeLabel.setCompoundDrawables(drawable, null, null, null);
                        break;
                    default:
                        break;
                }

                ((GalleryViewHolder) holder).thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (listener != null) {
                            // Passes the badge rather than the thumbnail, so toggleSelect can
                            // renumber and mark that exact view; position is the one captured when
                            // the row was bound.
                            listener.onItemSelected(((GalleryViewHolder) holder).selectedBadge, position, multiSelect);
                        }

                    }
                });


                // isSelected greater than 0 is the item's 1-based pick order; 0 or -1 means it is
                // not selected.
                if (multiSelect) {
                    ((GalleryViewHolder) holder).selectedBadge.setSelected(bean.isSelected > 0);

                    if (bean.isSelected > 0) {
                        ((GalleryViewHolder) holder).selectedBadge.setText(String.valueOf(bean.isSelected));
                        if (selectedViews == null) {
                            selectedViews = new ArrayList<>();
                        }
                        // Removing before adding keeps a rebound badge from being listed twice.
                        selectedViews.remove(((GalleryViewHolder) holder).selectedBadge);
                        selectedViews.add(((GalleryViewHolder) holder).selectedBadge);
                    } else {
                        ((GalleryViewHolder) holder).selectedBadge.setText(null);
                    }
                }
            }

        }
    }

    @Override
    public int getItemCount() {

        return beans.size();
    }

    class GalleryViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView thumbnail;
        TextView selectedBadge;
        TextView typeLabel;

        public GalleryViewHolder(View v) {

            super(v);

            thumbnail = v.findViewById(R.id.imgQueue);
            selectedBadge = v.findViewById(R.id.imgQueueMultiSelected);
            typeLabel = v.findViewById(R.id.text_type);
            if (!multiSelect) {
                selectedBadge.setVisibility(View.GONE);
            }
        }

    }


    public void setMultiSelect(boolean isMultiSelect) {
        multiSelect = isMultiSelect;
    }

    public ArrayList<CustomGalleryBean> getSelectedBeans() {
        return selectedBeans;
    }


    public void addBeans(List<CustomGalleryBean> imagesBeans) {

        try {
            beans.addAll(imagesBeans);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
            @Override
            protected void execute() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * 设置数据
     */
    public void setBeans(ArrayList<CustomGalleryBean> imagesBeans) {
        try {
            beans.clear();
            beans.addAll(imagesBeans);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (selectedViews != null) {
            selectedViews.clear();
        }
        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
            @Override
            protected void execute() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * 恢复选中的图片
     */
    public void setSelectedBeans(ArrayList<CustomGalleryBean> selectedBeans) {

        this.selectedBeans = selectedBeans;

        if (this.selectedBeans != null) {
            selectedCount = this.selectedBeans.size();
        }
    }


    /**
     * 切换选中状态，返回当前选中数量
     */
    public int toggleSelect(View v, int selectPosition) {

        // The limit applies only to adding: with maxSelect 9 and 9 selected, adding a new item
        // shows a toast, but a selected item can still be deselected.
        if (selectedCount + 1 > maxSelect && beans.get(selectPosition).isSelected <= 0) {
            ToastUtils.showToast("最多选择" + maxSelect + "项哟～");
            return selectedCount;
        }

        CustomGalleryBean bean = beans.get(selectPosition);
        // These checks run before the select and deselect branches, so they apply to both. Type 2
        // longer than 3*60*1000 = 180000 is refused.
        if (bean.type == 2 && bean.dur > 3 * 60 * 1000) {
            ToastUtils.showToast("不要超过3分钟啦～");
            return selectedCount;
        } else if ((bean.type == 0 || bean.type == 1) && bean.size > 10 * 1024 * 1024) {
            ToastUtils.showToast("图片不要大于10M啦~");
            return selectedCount;
        } else if (bean.size > 50 * 1024 * 1024) {//视频job不超过50M
            ToastUtils.showToast("视频不要大于50M啦~");
            return selectedCount;
        }


        // Deselect path. Example: picks numbered 1, 2, 3; removing 2 clears its badge, a badge
        // showing 3 becomes 2, and the bean numbered 3 becomes 2.
        if (beans.get(selectPosition).isSelected > 0) {
            //从已经选中的地方移除掉
            int oldSelect = beans.get(selectPosition).isSelected;
            if (v instanceof TextView) {
                ((TextView) v).setText(null);
            }
            for (View view : selectedViews) {
                if (view instanceof TextView) {
                    int num = 0;
                    try {
                        // An empty or non-numeric badge parses as 0, so it is never renumbered.
                        num = Integer.parseInt(((TextView) view).getText().toString());
                    } catch (Exception e) {
                    }
                    if (num > oldSelect) {
                        ((TextView) view).setText(String.valueOf(num - 1));
                    }
                }
            }

            if (selectedBeans == null) {
                selectedBeans = new ArrayList<>();
            }


            for (CustomGalleryBean selectedBean : selectedBeans) {
                if (selectedBean.isSelected > oldSelect) {
                    selectedBean.isSelected--;
                }
            }

            selectedBeans.remove(bean);
            // -1 marks the bean as unselected for later binds and toggles.
            beans.get(selectPosition).isSelected = -1;
            selectedCount--;

            if (selectedViews != null) {
                selectedViews.remove(v);
            }

        } else {

            // Select path: the badge is tracked for later renumbering and the bean gets the next
            // number.
            if (selectedViews == null) {
                selectedViews = new ArrayList<>();
            }
            selectedViews.add(v);
            selectedCount++;

            if (selectedBeans == null) {
                selectedBeans = new ArrayList<>();
            }
            selectedBeans.add(bean);

            // The number is the new list size; with two already picked, this one becomes 3.
            bean.isSelected = selectedBeans.size();
            if (v instanceof TextView) {
                ((TextView) v).setText(String.valueOf(bean.isSelected));
            }

        }
        // Sets the count from the list, replacing the increment or decrement made above.
        selectedCount = selectedBeans.size();
        // Marks the badge as selected only when the bean now holds a positive number.
        v.setSelected(beans.get(selectPosition).isSelected > 0);

        return selectedCount;
    }

    private OnItemSelectListener listener;

    public void setOnItemSelectListener(OnItemSelectListener itemSelectListener) {

        this.listener = itemSelectListener;
    }

    /**
     * Called with the item's number badge, the position it was bound at, and whether multi-select
     * is on.
     */
    public interface OnItemSelectListener {
        void onItemSelected(View view, int selectPosition, boolean multi);
    }

    public CustomGalleryBean getBean(int position) {
        return beans.get(position);
    }

    /**
     * Also treats a null list as empty.
     */
    public boolean isEmpty() {
        return beans == null || beans.isEmpty();
    }
}
