package im.weshine.stickers.ui.custom.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping follows scrollEnabled inverted, as the setScroll doc says: true blocks
 * swiping.
 */
public class NoScrollViewPager extends ViewPager {

    private boolean scrollEnabled = true;

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** true 时禁止滑动，false 时支持滑动*/
    public void setScroll(boolean scroll){
        this.scrollEnabled = scroll;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches are consumed only while scrollEnabled is false.
        return !scrollEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent mv){
        return !scrollEnabled && super.onInterceptTouchEvent(mv);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Smooth scrolling is kept only while paging is allowed, that is when scrollEnabled is
        // false.
        super.setCurrentItem(item, !scrollEnabled && smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }
}
