package im.weshine.stickers.emoji;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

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

/**
 * How the tests reach the package and detail screens: the main screen's home tab as the app
 * opens it (storage mounted and its permission granted, as on a phone), the taps a person makes,
 * and the phone log-in the log-in dialog offers.
 */
final class Screens {

    private Screens() {
    }

    /** Runs the main looper until the condition holds, giving the server time to answer. */
    static void waitFor(String what, BooleanSupplier done) {
        run(150, done);
        assertTrue("waited for " + what, done.getAsBoolean());
    }

    /** Runs the main looper for up to the given number of steps (100 ms each) or until done. */
    static void run(int steps, BooleanSupplier done) {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        MainActivity.start(launcher, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity())
                .setup().get();
        RecyclerView feed = main.findViewById(R.id.rvList);
        waitFor("the hot packages", () -> row(feed, R.id.recycle_view_gif) != null);
        return main;
    }

    /** The home feed scrolled, as a person scrolls it, down to its first feed item. */
    static View feedItem(MainActivity main) {
        RecyclerView feed = main.findViewById(R.id.rvList);
        List<Object> items = ((ItemListAdapter) feed.getAdapter()).getItems();
        int first = 0;
        while (!(items.get(first) instanceof FeedItem)) {
            first++;
        }
        feed.scrollToPosition(first);
        waitFor("a feed item", () -> row(feed, R.id.ivImage) != null);
        return row(feed, R.id.ivImage);
    }

    /** The package the home feed shows first among its hot packages (开心表情: 1001, 1005, 1007, 1008). */
    static ImagePackageActivity hotPackage() {
        MainActivity main = home();
        RecyclerView hot = row(main.findViewById(R.id.rvList), R.id.recycle_view_gif).findViewById(R.id.recycle_view_gif);
        waitFor("the hot packages", () -> hot.getChildCount() > 0);
        ImagePackageActivity screen = tapToOpen(main, hot.getChildAt(0), ImagePackageActivity.class);
        RecyclerView grid = screen.findViewById(R.id.recycleView);
        waitFor("the package", () -> grid.getChildCount() > 4);
        return screen;
    }

    /** The first row of the list that holds a view with this id. */
    static View row(RecyclerView list, int id) {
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
        assertTrue(view.performClick());
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertTrue(intent.getComponent().getClassName().equals(screen.getName()));
        opened = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.cast(opened.get());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** With the log-in dialog showing: phone log-in with the code the server "sent by SMS". */
    static void logInByPhone(FragmentActivity activity) {
        LoginDialog login = (LoginDialog) activity.getSupportFragmentManager().findFragmentByTag("");
        assertNotNull("log-in dialog", login);
        login.getView().findViewById(R.id.btn_login_phone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View phone = activity.getSupportFragmentManager().findFragmentByTag("phone_login").getView();
        String number = "138" + (10000000 + (int) (Math.random() * 89999999));
        ((TextView) phone.findViewById(R.id.edit_phone)).setText(number);
        phone.findViewById(R.id.btn_sent_code).performClick();
        waitFor("the SMS code", () -> StubServer.smsCode(number) != null);
        ((TextView) phone.findViewById(R.id.edit_code)).setText(StubServer.smsCode(number));
        phone.findViewById(R.id.btn_login_phone).performClick();
    }
}
