/*
 * Drives the app's entry path under Robolectric. The launcher intent is resolved to the splash
 * activity, and the looper clock is advanced past the splash delay. MainActivity is then built
 * from the intent the splash started. The other tests start from Screen.main and switch tabs by
 * clicking the tab bar. They fake connectivity changes by swapping the active NetworkInfo on the
 * ConnectivityManager of the Application that DeviceUtils holds, then broadcasting
 * CONNECTIVITY_ACTION.
 */
package im.weshine.stickers.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import im.weshine.stickers.R;
import im.weshine.stickers.net.ApiConfig;
import im.weshine.stickers.net.SignedUrlBuilder;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.ui.activity.MainActivity;
import im.weshine.stickers.ui.adapter.HomeTabAdapter;
import im.weshine.stickers.ui.custom.slidingtab.FixedIndicatorView;
import im.weshine.stickers.util.DeviceUtils;
import im.weshine.stickers.web.WebViewContainer;
import stubserver.StubServer;

/** The start: the launcher's splash into the main screen, its tabs, its Back key and network changes. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void splashWithoutAdClosesAfterASecondIntoTheMainScreenWithTwoTabs() throws Exception {
        // The stub server must run before any screen is built, so the requests the splash and the
        // main screen make get an answer.
        StubServer.start();
        // With no stored ad info the splash takes its no-ad path, and the hidden countdown text
        // checked below is the sign of that path.
        UserPrefs.clearAdInfo();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving the launcher intent through the package manager finds whichever activity the
        // manifest marks as launcher, so the test starts what a phone would start without naming
        // that class.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // asSubclass lets the resolved class name be built as an Activity, and setup runs create,
        // start and resume.
        Activity splash = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
                launch).setup().get();
        assertEquals(View.GONE, splash.findViewById(R.id.text_time).getVisibility());

        // Worked timing: 900 ms is short of the one-second delay, so the splash is still open;
        // another 200 ms brings the clock to 1100 ms, past the delay, so it has finished and
        // queued its start of MainActivity.
        Screen.idle(900);
        assertFalse(splash.isFinishing());
        Screen.idle(200);
        assertTrue(splash.isFinishing());
        // getNextStartedActivity pops the intent the splash sent, and building MainActivity from
        // it keeps whatever extras the splash put there.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        FixedIndicatorView tabs = main.findViewById(R.id.pager_tab);
        // Screen.texts collects the tab_text views in child order, so this also checks the order
        // of the tabs.
        assertEquals(Arrays.asList("首页", "收藏"), Screen.texts(tabs, R.id.tab_text));
        assertTrue(tabs.getChildAt(0).isSelected());
        // At start the selected tab in the bar and the pager's current item agree on index 0.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        // The new-message badge names a tab this bar lacks: ignored.
        main.sendBroadcast(new Intent("im.weshine.gif.user.msg").putExtra("has_msg", true));
        // Idling delivers the broadcast to its receiver; the test only requires that this
        // completes without an exception.
        Screen.idle(100);
    }

    @Test
    public void switchingToTheFavouritesTabLoadsItThen() {
        MainActivity main = Screen.main();
        ViewPager pager = main.findViewById(R.id.view_pager);
        // The favourites fragment already has a view while tab 0 shows, but its web container is
        // still empty: nothing is loaded there until the tab is selected.
        View favourites = ((HomeTabAdapter) pager.getAdapter()).getFragment(1).getView();
        assertEquals(0, ((ViewGroup) favourites.findViewById(R.id.web_container)).getChildCount());

        FixedIndicatorView tabs = main.findViewById(R.id.pager_tab);
        // A click on the second tab view switches the pager; the 500 ms idle lets the page change
        // and the fragment's load run.
        tabs.getChildAt(1).performClick();
        Screen.idle(500);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());
        WebViewContainer page = (WebViewContainer) ((ViewGroup) favourites.findViewById(R.id.web_container))
                .getChildAt(0);
        // The expected URL is built with the same SignedUrlBuilder, so the test does not depend on
        // the exact parameters the builder adds.
        assertEquals(new SignedUrlBuilder("https://m.stickerapp.example/favor/list").buildUrl(),
                shadowOf(page.getWebView()).getLastLoadedUrl());
    }

    /**
     * The phone's network as the app reads it (DeviceUtils keeps the Application of the first
     * start; each test here has its own), announced as Android announces a change.
     */
    private static void network(MainActivity main, NetworkInfo info) throws Exception {
        // The field is private and static, so it is opened by reflection and read with get(null).
        Field app = DeviceUtils.class.getDeclaredField("app");
        app.setAccessible(true);
        ConnectivityManager phone = (ConnectivityManager) ((Context) app.get(null)).getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null info means no active network at all.
        shadowOf(phone).setActiveNetworkInfo(info);
        // The broadcast goes out only after the shadow holds the new network, so receivers that
        // read the active network see the new value; the idle delivers it.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screen.idle(100);
    }

    /**
     * A connected, available Wi-Fi network of subtype 0.
     */
    private static final NetworkInfo WIFI = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

    @Test
    public void networkChangeReachesTheCurrentTab() throws Exception {
        MainActivity main = Screen.main();
        ((FixedIndicatorView) main.findViewById(R.id.pager_tab)).getChildAt(1).performClick();
        Screen.idle(500);
        // Going offline first makes the Wi-Fi broadcast a real change from no network to
        // connected.
        network(main, null);
        network(main, WIFI);
        ViewPager pager = main.findViewById(R.id.view_pager);
        ViewGroup web = ((HomeTabAdapter) pager.getAdapter()).getFragment(1).getView().findViewById(R.id.web_container);
        // The change reaches the page of the current tab as a netStatusChange call, the last URL
        // that tab's WebView loaded.
        assertEquals("javascript:netStatusChange(1)",
                shadowOf(((WebViewContainer) web.getChildAt(0)).getWebView()).getLastLoadedUrl());
    }

    @Test
    public void homeTabThatFailedToLoadLoadsWhenTheNetworkComesBack() throws Exception {
        StubServer.start();
        // The feed request is sent to a port that cannot answer so the home tab fails its first
        // load; the finally restores the default server before the network comes back, so the
        // retry reaches the stub.
        ApiConfig.setServer("http://127.0.0.1:9"); // nothing answers there
        MainActivity main;
        try {
            main = Screen.main();
            // The failure arrives off the main thread in real time, so the test waits for its
            // toast instead of idling a fixed span.
            Screen.waitFor("the failure", () -> ShadowToast.shownToastCount() > 0);
        } finally {
            ApiConfig.setServer(null);
        }
        RecyclerView list = main.findViewById(R.id.rvList);
        // After the failure the home list holds no items.
        assertEquals(0, list.getAdapter().getItemCount());
        network(main, null);
        network(main, WIFI);
        // Once Wi-Fi is announced the home tab loads again, and the feed fills from the stub
        // server.
        Screen.waitFor("the home feed", () -> list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void backTwiceLeaves() {
        MainActivity main = Screen.main();
        // The first Back only shows the toast and keeps the screen; the second one finishes it.
        main.onBackPressed();
        assertEquals("再次点击返回退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
