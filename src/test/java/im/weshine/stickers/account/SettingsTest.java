package im.weshine.stickers.account;

import static im.weshine.stickers.account.Accounts.idle;
import static im.weshine.stickers.account.Accounts.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import im.weshine.stickers.R;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.ui.activity.MainActivity;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.ui.activity.setting.AboutActivity;
import im.weshine.stickers.ui.activity.setting.SettingActivity;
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
        MainActivity.start(launcher, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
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
        Files.write(cached.toPath(), new byte[3 * 1024]);
        SettingActivity settings = open();
        TextView size = settings.findViewById(R.id.text_cache_size);
        assertFalse("0K".equals(size.getText().toString()));
        settings.findViewById(R.id.btn_clear_cache).performClick();
        idleUntil(() -> "0K".equals(size.getText().toString()));
        assertFalse(cached.exists());
    }

    @Test
    public void logoutOnlyWhileLoggedIn() {
        assertEquals(View.GONE, open().findViewById(R.id.btn_logout).getVisibility());
        Accounts.logIn("13900000002");
        SettingActivity settings = open();
        View logout = settings.findViewById(R.id.btn_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        assertNull(UserPrefs.getAccessToken());
        assertNull(UserPrefs.getUserId());
        assertEquals(View.GONE, logout.getVisibility());
    }

    @Test
    public void aboutShowsTheVersion() {
        Intent about = click(open(), R.id.btn_about_weshine);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class, about).setup();
        assertEquals("当前版本 1.0", ((TextView) controller.get().findViewById(R.id.text_version_name)).getText().toString());
    }

    @Test
    public void rowsOpenTheirPages() {
        SettingActivity settings = open();
        assertEquals("https://mobile.sticker-app.example/feedback", click(settings, R.id.btn_feedback).getStringExtra("url"));
        assertEquals("https://www.sticker-app.example/relief", click(settings, R.id.btn_order).getStringExtra("url"));
        Intent fans = click(settings, R.id.btn_qq_fans);
        assertEquals(WebViewActivity.class.getName(), fans.getComponent().getClassName());
        assertEquals("https://mobile.sticker-app.example/fans", fans.getStringExtra("url"));
        Intent rate = click(settings, R.id.btn_mark);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=im.weshine.stickers", rate.getDataString());
        settings.findViewById(R.id.btn_share).performClick();
        idle();
        ShareAppDialog share = (ShareAppDialog) settings.getSupportFragmentManager().findFragmentByTag("share_app");
        assertTrue(share.getDialog().isShowing());
    }
}
