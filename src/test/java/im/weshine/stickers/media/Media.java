/*
 * Helpers the media tests share for faking the device's active network through Robolectric's
 * ConnectivityManager shadow and for driving the main looper while server answers arrive on other
 * threads. waitFor repeats a cycle of idling the looper for 50 ms, checking the condition and
 * sleeping 20 ms, for up to 15 seconds. It then asserts the condition one last time, so a success
 * that lands right at the deadline still passes.
 */
package im.weshine.stickers.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.concurrent.Callable;

/** What the media tests share: the device's network, and waiting for the server. */
final class Media {

    /** The device's active network: a ConnectivityManager type, mobile with the given extra info. */
    static void network(int type, String extraInfo) {
        // Subtype 0 and isAvailable true, with both the detailed and the coarse state CONNECTED,
        // so the network reads as up.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo(extraInfo);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the application-wide active network, so a later call in the same test overrides
        // an earlier one.
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    static void wifi() {
        network(ConnectivityManager.TYPE_WIFI, null);
    }

    static void idle() {
        // Runs every task due within the next 50 ms of looper time, delayed posts included,
        // because the clock advances.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds (the server answers on OkHttp's threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // Evaluated once more after the deadline, so the failure message appears only if the
        // condition still does not hold.
        assertTrue("timed out", condition.call());
    }
}
