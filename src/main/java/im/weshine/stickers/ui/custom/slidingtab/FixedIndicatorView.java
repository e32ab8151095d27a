/*
 * Tabs come from a SlidingTabBinder.FragmentTabAdapter through setTabs, which reuses, replaces,
 * adds or trims child views to match the adapter's count and sets each one to report its index to
 * the OnTabClickListener. selectedIndex is the only selection state: setCurrentItem updates it
 * together with every child's selected flag, and onDraw paints the indicator from it. Badges are
 * kept per index and drawn in dispatchDraw, after the children, so they sit on top. A tap only
 * reports the index; selecting it is left to a setCurrentItem call.
 */
package im.weshine.stickers.ui.custom.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.LinearLayout;

import im.weshine.stickers.R;

/**
 * Tab bar whose tabs share its width equally (fixed, not scrolling). The selected tab is marked
 * selected and has a rounded indicator drawn behind it, inset by the indicator padding; a tab can
 * carry a badge dot at its top right corner.
 */
public class FixedIndicatorView extends LinearLayout {

    public interface OnTabClickListener {
        void onTabClick(int position);
    }

    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF indicatorRect = new RectF();
    /**
     * Keyed by index, not by view, so a badge stays with its position when setTabs replaces the
     * tab views; a missing index counts as hidden.
     */
    private final SparseBooleanArray badges = new SparseBooleanArray();
    private int indicatorHorizontalPadding;
    private int indicatorTopPadding;
    private int indicatorBottomPadding;
    /**
     * -1 means nothing is selected.
     */
    private int selectedIndex = -1;
    private OnTabClickListener tabClickListener;

    public FixedIndicatorView(Context context) {
        this(context, null);
    }

    public FixedIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default; without this line the indicator would never be
        // painted.
        setWillNotDraw(false);
        indicatorPaint.setColor(context.getResources().getColor(R.color.colorPrimary));
        // setAlpha after setColor replaces the color's own alpha, leaving an opacity of 0x33,
        // about 20 %.
        indicatorPaint.setAlpha(0x33);
        badgePaint.setColor(Color.RED);
    }

    /**
     * The indicator fills the selected tab less these paddings (px): horizontal on each side, top
     * and bottom.
     */
    public void setIndicatorPadding(int horizontal, int top, int bottom) {
        indicatorHorizontalPadding = horizontal;
        indicatorTopPadding = top;
        indicatorBottomPadding = bottom;
        invalidate();
    }

    /**
     * Shows or hides the badge of the tab at index; an index with no tab is ignored.
     */
    public void setBadgeVisible(boolean visible, int index) {
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        badges.put(index, visible);
        invalidate();
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.tabClickListener = listener;
    }

    /**
     * Lays out the adapter's tabs, handing each existing tab view back to getTabView for reuse.
     */
    public void setTabs(SlidingTabBinder.FragmentTabAdapter adapter) {
        int count = adapter == null ? 0 : adapter.getTabCount();
        for (int i = 0; i < count; i++) {
            // The view at the same index is offered for reuse; beyond the current children none is
            // offered.
            View convertView = i < getChildCount() ? getChildAt(i) : null;
            View tab = adapter.getTabView(i, convertView, this);
            // A new view replaces the old one at the same index with weight 1 and width 0, so all
            // tabs share the width equally; a reused view keeps its layout params.
            if (tab != convertView) {
                if (convertView != null) {
                    removeViewAt(i);
                }
                addView(tab, i, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0F));
            }
            final int position = i;
            // Set again on reused views too, so each captures this pass's index.
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tabClickListener != null) {
                        tabClickListener.onTabClick(position);
                    }
                }
            });
        }
        // Tabs beyond the new count are removed from the end.
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        // The old selection is kept if still in range, otherwise the first tab. Clearing
        // selectedIndex first makes setCurrentItem apply it even when the index is unchanged, so
        // new tab views get their selected flag. With no tabs, setCurrentItem(0) does nothing and
        // the selection stays -1.
        int selected = selectedIndex;
        selectedIndex = -1;
        setCurrentItem(selected < 0 || selected >= count ? 0 : selected);
    }

    public void setCurrentItem(int position) {
        if (position < 0 || position >= getChildCount() || position == selectedIndex) {
            return;
        }
        selectedIndex = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The children draw later, in dispatchDraw, so the indicator painted here lies behind
        // them.
        super.onDraw(canvas);
        if (selectedIndex < 0 || selectedIndex >= getChildCount()) {
            return;
        }
        View tab = getChildAt(selectedIndex);
        indicatorRect.set(tab.getLeft() + indicatorHorizontalPadding, tab.getTop() + indicatorTopPadding,
                tab.getRight() - indicatorHorizontalPadding, tab.getBottom() - indicatorBottomPadding);
        // Paddings larger than the tab leave an empty or inverted rect, which is skipped.
        if (indicatorRect.width() > 0 && indicatorRect.height() > 0) {
            // Half the height makes the ends fully round; for example, a 48 px tab with 8 px top
            // and bottom padding gives a 32 px pill with radius 16.
            float radius = indicatorRect.height() / 2;
            canvas.drawRoundRect(indicatorRect, radius, radius, indicatorPaint);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A 4 dp dot, placed inside the indicator's top right corner, inset by the same horizontal
        // and top paddings.
        float radius = 4 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < getChildCount(); i++) {
            if (badges.get(i, false)) {
                View tab = getChildAt(i);
                canvas.drawCircle(tab.getRight() - indicatorHorizontalPadding - radius,
                        tab.getTop() + indicatorTopPadding + radius, radius, badgePaint);
            }
        }
    }
}
