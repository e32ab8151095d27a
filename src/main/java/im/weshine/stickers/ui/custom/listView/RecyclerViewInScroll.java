/*
 * Only the height spec is replaced and the width spec passes through, so all rows are created and
 * laid out together instead of as they scroll into view.
 */
package im.weshine.stickers.ui.custom.listView;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView placed inside a scroll view: it measures the full height of all its rows, so the
 * outer scroll view does the scrolling.
 */
public class RecyclerViewInScroll extends RecyclerView {

    public RecyclerViewInScroll(Context context) {
        super(context);
    }

    public RecyclerViewInScroll(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewInScroll(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The size is shifted right by 2 because MeasureSpec keeps the mode in the top two bits,
     * leaving the rest for the size.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // A scroll view measures its child UNSPECIFIED; asking AT_MOST the largest size lays out
        // every row and takes their whole height.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
