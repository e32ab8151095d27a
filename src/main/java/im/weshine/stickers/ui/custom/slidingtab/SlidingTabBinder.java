/*
 * Keeps a tab strip and a ViewPager in step in both directions. The constructor wires both
 * listeners at once, so the adapter can be given later. A tab click calls setCurrentItem on the
 * pager. The pager's onPageSelected then moves the indicator and reports to the listener.
 * setAdapter hands the same FragmentTabAdapter to both views, so the tab count and the page count
 * are the one getTabCount value. It then copies the pager's current item to the indicator, so the
 * two start in step without waiting for a page change.
 */
package im.weshine.stickers.ui.custom.slidingtab;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Joins a FixedIndicatorView to a ViewPager: the adapter gives both the pages and the tab views,
 * a tap on a tab turns the pager to its page, and a page change selects its tab and is reported
 * to the OnTabSelectedListener.
 */
public class SlidingTabBinder {

    /**
     * Receives the position of each page the pager settles on, whether it was reached by a tab tap
     * or a swipe.
     */
    public interface OnTabSelectedListener {
        void onTabSelected(int position);
    }

    /**
     * Pager adapter whose tabs are also its pages: getCount is the tab count.
     */
    public static abstract class FragmentTabAdapter extends FragmentPagerAdapter {

        public FragmentTabAdapter(FragmentManager fm) {
            super(fm);
        }

        public abstract int getTabCount();

        /**
         * @param convertView the tab view made by an earlier call for this position, or null
         */
        public abstract View getTabView(int position, View convertView, ViewGroup parent);

        @Override
        public int getCount() {
            // Tabs and pages share one count, so a subclass only implements getTabCount and the
            // pager reads the same number.
            return getTabCount();
        }
    }

    private final FixedIndicatorView indicatorView;
    private final ViewPager viewPager;
    /**
     * Read at each page change, so a listener set later takes effect from the next change; null
     * means nobody is told.
     */
    private OnTabSelectedListener onTabSelectedListener;

    public SlidingTabBinder(FixedIndicatorView indicatorView, final ViewPager viewPager) {
        this.indicatorView = indicatorView;
        this.viewPager = viewPager;
        indicatorView.setOnTabClickListener(new FixedIndicatorView.OnTabClickListener() {
            @Override
            public void onTabClick(int position) {
                // The tap path does not touch the indicator itself: the pager's onPageSelected
                // below moves it and reports the position.
                viewPager.setCurrentItem(position);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Qualified with SlidingTabBinder.this so the field is used rather than the
                // constructor parameter of the same name.
                SlidingTabBinder.this.indicatorView.setCurrentItem(position);
                if (onTabSelectedListener != null) {
                    onTabSelectedListener.onTabSelected(position);
                }
            }
        });
    }

    /**
     * The pager gets the adapter first, so getCurrentItem below reads its position under the new
     * adapter before the indicator is set to it.
     */
    public void setAdapter(FragmentTabAdapter adapter) {
        viewPager.setAdapter(adapter);
        indicatorView.setTabs(adapter);
        indicatorView.setCurrentItem(viewPager.getCurrentItem());
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.onTabSelectedListener = listener;
    }
}
