/*
 * Helpers the main-screen tests share: building MainActivity as the splash does, advancing the
 * Robolectric main looper, finding rows and texts in lists, and faking gestures the runtime cannot
 * draw. idle moves only the looper's clock. waitFor mixes idling with real sleeps, because answers
 * from the stub server arrive on other threads in real time. home builds on main and waitFor, and
 * scrollTo builds on row.
 */
package im.weshine.stickers.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import im.weshine.stickers.R;
import im.weshine.stickers.ui.activity.MainActivity;
import stubserver.StubServer;

/** The main screen as the splash opens it, and what a person does on it. */
public final class Screen {

    /**
     * Only static helpers; no instances.
     */
    private Screen() {
    }

    /** Waits out, in real time, the 300 ms in which a guarded view (setOnSafeClickListener) drops a second tap. */
    public static void pauseBeforeTappingAgain() {
        try {
            // 350 ms is the 300 ms window plus a 50 ms margin; an interrupt is rethrown unchecked
            // so callers need no throws clause.
            Thread.sleep(350);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle(long millis) {
        // idleFor advances the main looper's clock by millis and runs every task due in that span;
        // tasks due later stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, giving the server time to answer. */
    public static void waitFor(String what, BooleanSupplier done) {
        // Up to 150 rounds of 100 ms looper time plus 40 ms real sleep, about 15 s of looper time
        // and 6 s of real time, before giving up. A condition that already holds costs no round.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            idle(100);
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The final check fails with "waited for" plus the given description.
        assertTrue("waited for " + what, done.getAsBoolean());
    }

    /** MainActivity started as SplashActivity starts it when it closes. */
    public static MainActivity main() {
        StubServer.start();
        // The plain Activity only supplies the context MainActivity.start sends its intent from;
        // the recorded intent is what builds the real screen.
        Activity splash = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity.start(splash, false, 0);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** The main screen once its home tab shows the hot words and the feed. */
    static MainActivity home() {
        MainActivity main = main();
        RecyclerView list = main.findViewById(R.id.rvList);
        // row returns null until the hot-words row is laid out, and texts gives an empty list for
        // null, so the wait goes on until that row holds at least one text.
        waitFor("the home feed", () -> texts(row(list, R.id.recycle_view_hot), R.id.text_content).size() > 0);
        return main;
    }

    /** Scrolls the list down until a row holding this id shows, and returns that row. */
    static View scrollTo(RecyclerView list, int id) {
        // At most 20 steps of 100 px, 2000 px in all; the 50 ms idle lets the list lay out the
        // rows that scroll in. Returns null if no row ever shows the id.
        for (int i = 0; i < 20 && row(list, id) == null; i++) {
            list.scrollBy(0, 100);
            idle(50);
        }
        return row(list, id);
    }

    /** The first row of the list holding a view with this id. */
    static View row(RecyclerView list, int id) {
        // Only the rows the list has attached are searched, so a row scrolled out of view is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The texts of the views with this id under the view, in order. */
    static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        // A matching view is cast to TextView and its children are not searched; a null view gives
        // an empty list.
        if (view != null && view.getId() == id) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first, children in index order, so the texts come in layout order.
                texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return texts;
    }

    /**
     * What the refresh spinner does once its animation ends on a drawn frame (Robolectric draws
     * none): it tells the screen's refresh listener.
     */
    static void spinnerSettles(SwipeRefreshLayout swipe) throws Exception {
        // The private listener is read by reflection and its onRefresh called directly, so a
        // listener must already be set.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** A finger drawn down the view from near its top. */
    static void pullDown(View view) {
        // All events share one down time, and event times grow with y so the move has a speed.
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // The finger goes down mid-width at y 10, moves in 30 px steps to 600 (20 moves), and
        // lifts there 700 ms after going down.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, x, 600, 0));
    }
}
