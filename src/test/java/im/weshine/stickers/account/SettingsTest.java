/*
 * Each test reaches SettingActivity the way a user does: MainActivity is started on tab 1, the
 * vSetting button of that tab's fragment is clicked, and the started intent is checked before the
 * settings screen is built from it. click taps a row, idles and returns the next activity that row
 * started, so each row's target is checked by its intent alone.
 */
package im.weshine.stickers.account;

import static im.weshine.stickers.account.Accounts.idle;
import static im.weshine.stickers.account.Accounts.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.nio.file.Files;

import im.weshine.stickers.R;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.ui.activity.*;
import im.weshine.stickers.ui.activity.setting.*;
import im.weshine.stickers.ui.adapter.HomeTabAdapter;
import im.weshine.stickers.ui.dialog.ShareAppDialog;
import im.weshine.stickers.util.AppConfig;

/** The settings screen, opened as the app opens it: the settings button of the favourites tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        Accounts.setUp();
    }

    private SettingActivity open() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        // Index 1 is both the tab MainActivity starts on and the fragment fetched below.
        MainActivity.start(launcher, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Idling lets the pager create the fragment before its view is read.
        idle();
        ViewPager pager = main.findViewById(R.id.view_pager);
        ((HomeTabAdapter) pager.getAdapter()).getFragment(1).getView().findViewById(R.id.vSetting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void cacheSizeIsShownAndCleared() throws Exception {
        File cached = new File(AppConfig.imageCacheDir, "share/a.gif");
        cached.getParentFile().mkdirs();
        // 3 KiB under the image cache, so the shown size cannot be 0K before clearing.
        Files.write(cached.toPath(), new byte[3 * 1024]);
        SettingActivity settings = open();
        TextView size = settings.findViewById(R.id.text_cache_size);
        assertFalse("0K".equals(size.getText().toString()));
        settings.findViewById(R.id.btn_clear_cache).performClick();
        // The label is waited for rather than read at once, and then the file must be gone.
        idleUntil(() -> "0K".equals(size.getText().toString()));
        assertFalse(cached.exists());
    }

    @Test
    public void logoutOnlyWhileLoggedIn() {
        // Nobody is logged in after setUp, so the button is hidden; logging in afterwards needs a
        // freshly opened screen for the button to show.
        assertEquals(View.GONE, open().findViewById(R.id.btn_logout).getVisibility());
        Accounts.logIn("13900000002");
        SettingActivity settings = open();
        View logout = settings.findViewById(R.id.btn_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        // Logging out clears the token at once and hides the button without reopening the screen.
        assertNull(UserPrefs.getAccessToken());
        assertEquals(View.GONE, logout.getVisibility());
    }

    @Test
    public void aboutShowsTheVersion() {
        Intent about = click(open(), R.id.btn_about_weshine);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("当前版本 1.0", ((TextView) screen.findViewById(R.id.text_version_name)).getText().toString());
    }

    @Test
    public void feedbackScreenWorksWhenStarted() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText box = feedback.findViewById(R.id.edit_feedback);
        // Ten lines of text, then a touch on the box, after which the screen must still be open.
        box.setText("一\n二\n三\n四\n五\n六\n七\n八\n九\n十");
        box.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void rowsOpenTheirPages() {
        SettingActivity settings = open();
        // The feedback and order rows open a page whose address is in the url extra; the QQ fans
        // row also names WebViewActivity as its target.
        assertEquals("https://mobile.sticker-app.example/feedback", click(settings, R.id.btn_feedback).getStringExtra("url"));
        assertEquals("https://www.sticker-app.example/relief", click(settings, R.id.btn_order).getStringExtra("url"));
        Intent fans = click(settings, R.id.btn_qq_fans);
        assertEquals(WebViewActivity.class.getName(), fans.getComponent().getClassName());
        assertEquals("https://mobile.sticker-app.example/fans", fans.getStringExtra("url"));
        // Rating opens a market: URI for the app's package with ACTION_VIEW.
        Intent rate = click(settings, R.id.btn_mark);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=im.weshine.stickers", rate.getDataString());
        settings.findViewById(R.id.btn_share).performClick();
        idle();
        // Sharing shows a ShareAppDialog tagged share_app instead of starting an activity.
        assertTrue(((ShareAppDialog) settings.getSupportFragmentManager().findFragmentByTag("share_app")).getDialog().isShowing());
    }
}
