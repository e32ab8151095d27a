package im.weshine.stickers.entrance;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import im.weshine.stickers.ui.activity.MainActivity;
import stubserver.StubServer;

/** The main screen as the splash opens it, and waiting on the main looper. */
final class Entrance {

    private Entrance() {
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, giving the server time to answer. */
    static void waitFor(String what, BooleanSupplier done) {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            idle(100);
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("waited for " + what, done.getAsBoolean());
    }

    /** MainActivity started as SplashActivity starts it when it closes. */
    static MainActivity main() {
        StubServer.start();
        Activity splash = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity.start(splash, false, 0);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }
}
