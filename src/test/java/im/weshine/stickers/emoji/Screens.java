/*
 * Shared Robolectric steps for the emoji tests: waiting on the main looper, building the home
 * screen on a connected phone, opening screens through taps, and logging in by SMS code. home
 * prepares the stub server, external storage, Wi-Fi and storage permissions before MainActivity is
 * created. hotPackage and the detail tests build on home, and every screen they open goes through
 * tapToOpen, which records the last ActivityController in opened for later pause and resume. All
 * waiting goes through run, which advances the looper clock while real time passes for server
 * threads.
 */
package im.weshine.stickers.emoji;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.home.FeedItem;
import im.weshine.stickers.ui.activity.imagepackage.ImagePackageActivity;
import im.weshine.stickers.ui.adapter.ItemListAdapter;
import im.weshine.stickers.ui.activity.MainActivity;
import im.weshine.stickers.ui.dialog.LoginDialog;
import stubserver.StubServer;

/** The home tab as the app opens it (on a phone with Wi-Fi and writable storage), taps, and log-in. */
final class Screens {

    private Screens() {
    }

    /** Runs the main looper until the condition holds, giving the server time to answer. */
    static void waitFor(String what, BooleanSupplier done) {
        // 150 steps of 100 ms allow up to 15 seconds of looper time. The assertion then reports
        // which wait timed out.
        run(150, done);
        assertTrue("waited for " + what, done.getAsBoolean());
    }

    /** Runs the main looper for up to the given number of steps (100 ms each) or until done. */
    static void run(int steps, BooleanSupplier done) {
        // done is checked before each step, so a condition that already holds returns at once
        // without advancing the clock.
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            // idleFor advances the looper clock without waiting. The real sleep lets other
            // threads, such as network callbacks, make progress before the next step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static MainActivity home() {
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, so code that checks connectivity proceeds to fetch.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // MainActivity.start needs a calling activity, so a bare one is built and the intent it
        // started is used to build MainActivity.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity.start(launcher, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity())
                .setup().get();
        RecyclerView feed = main.findViewById(R.id.rvList);
        // The home screen counts as ready once a feed row containing the hot-package list is
        // attached.
        waitFor("the hot packages", () -> row(feed, R.id.recycle_view_gif) != null);
        return main;
    }

    /** The home feed scrolled, as a person scrolls it, down to its first feed item. */
    static View feedItem(MainActivity main) {
        RecyclerView feed = main.findViewById(R.id.rvList);
        List<Object> items = ((ItemListAdapter) feed.getAdapter()).getItems();
        int first = 0;
        // Skips the leading non-feed items. If the list held no FeedItem this would run past the
        // end and throw IndexOutOfBoundsException.
        while (!(items.get(first) instanceof FeedItem)) {
            first++;
        }
        // Scrolling binds the row, because row only searches attached children.
        feed.scrollToPosition(first);
        waitFor("a feed item", () -> row(feed, R.id.ivImage) != null);
        return row(feed, R.id.ivImage);
    }

    /** The package the home feed shows first among its hot packages (开心表情: 1001, 1005, 1007, 1008). */
    static ImagePackageActivity hotPackage() {
        MainActivity main = home();
        // row returns the feed row; the nested hot-package RecyclerView is then looked up inside
        // it.
        RecyclerView hot = row(main.findViewById(R.id.rvList), R.id.recycle_view_gif).findViewById(R.id.recycle_view_gif);
        waitFor("the hot packages", () -> hot.getChildCount() > 0);
        ImagePackageActivity screen = tapToOpen(main, hot.getChildAt(0), ImagePackageActivity.class);
        RecyclerView grid = screen.findViewById(R.id.recycleView);
        // More than four children means the header plus all four images are attached.
        waitFor("the package", () -> grid.getChildCount() > 4);
        return screen;
    }

    /** The first row of the list holding a view with this id. */
    static View row(RecyclerView list, int id) {
        // Only attached children are searched, so a row scrolled off screen gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The last screen tapToOpen started, to take it through pause and resume. */
    static ActivityController<? extends Activity> opened;

    /** Taps the view and starts the screen the tap asked for, as Android would. */
    static <A extends Activity> A tapToOpen(Activity from, View view, Class<A> screen) {
        // performClick returns true only when a click listener ran, so a dead button fails here.
        assertTrue(view.performClick());
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        // setup runs create, start and resume. The controller is kept so tests can pause and
        // resume this screen.
        opened = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.cast(opened.get());
    }

    /** Whether the drawee asks the server for this file. */
    static boolean shows(View drawee, String file) {
        DraweeController now = ((SimpleDraweeView) drawee).getController();
        // A null controller means nothing is requested yet, giving false. Otherwise a controller
        // is built for the stub URL of the file, and its image request is compared with the
        // drawee's.
        return now != null && ((PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setUri(StubServer.start() + "/files/" + file).build()).isSameImageRequest(now);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a button that asks to log in first, and logs in by phone with the code "sent by SMS". */
    static void tapAndLogIn(FragmentActivity activity, View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LoginDialog login = (LoginDialog) activity.getSupportFragmentManager().findFragmentByTag("");
        assertNotNull("log-in dialog", login);
        login.getView().findViewById(R.id.btn_login_phone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View phone = activity.getSupportFragmentManager().findFragmentByTag("phone_login").getView();
        // The suffix is 10000000 plus a value below 89999999, always eight digits, for example
        // 10000000 + 0 gives 13810000000. Each log-in therefore uses an 11-digit number that is
        // new with high likelihood.
        String number = "138" + (10000000 + (int) (Math.random() * 89999999));
        ((TextView) phone.findViewById(R.id.edit_phone)).setText(number);
        phone.findViewById(R.id.btn_sent_code).performClick();
        // Waits until the stub server has recorded a code for this number, so the code field is
        // filled with the value the server will accept.
        waitFor("the SMS code", () -> StubServer.smsCode(number) != null);
        ((TextView) phone.findViewById(R.id.edit_code)).setText(StubServer.smsCode(number));
        // The final tap does not wait for the log-in to finish; callers wait for its effect.
        phone.findViewById(R.id.btn_login_phone).performClick();
    }
}
