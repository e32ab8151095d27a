/*
 * Follows the splash ad from the stub server to the screen. A main screen fetches the running ads,
 * keeps one and saves its image into the ad cache. A later SplashActivity shows that ad with a
 * skip label that counts down before the main screen opens. skipLabel reads the countdown, or null
 * when no ad shows.
 */
package im.weshine.stickers.entrance;

import im.weshine.stickers.start.Screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.AdInfoL;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.ui.activity.MainActivity;
import im.weshine.stickers.ui.activity.SplashActivity;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.util.AppConfig;
import im.weshine.stickers.util.FileUtils;
import stubserver.StubServer;

/** The splash ad: fetched by the main screen, shown by the next splash. */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

    @Before
    public void setUp() {
        StubServer.start();
        // Clearing the saved ad and deleting the ad cache make each test start with no ad, so a
        // splash shows none until one is saved.
        UserPrefs.clearAdInfo();
        FileUtils.deleteRecursive(AppConfig.adCacheDir);
    }

    @After
    public void tearDown() {
        UserPrefs.clearAdInfo();
    }

    private static SplashActivity splash() {
        // The splash is built with the launcher's MAIN action and category, as the system starts
        // the app.
        return Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    private static String skipLabel(Activity splash) {
        TextView skip = splash.findViewById(R.id.text_time);
        // Returns null when the label is hidden, which the tests read as no ad showing.
        return skip.getVisibility() == View.VISIBLE ? skip.getText().toString() : null;
    }

    @Test
    public void mainScreenKeepsTheEarliestRunningAdAndTheNextSplashShowsIt() throws Exception {
        Screen.main();
        Screen.idle(4800);
        // After 4800 ms of idling the ad id is still unset; it appears only once the image file is
        // complete.
        assertNull(UserPrefs.getAdId());
        long size = new File(StubServer.class.getResource("/stubserver/files/splash.png").toURI()).length();
        // The image counts as saved once its file is as long as the server's splash.png.
        Screen.waitFor("the ad's image", () -> UserPrefs.getAdInfo().getImage() != null
                && new File(UserPrefs.getAdInfo().getImage()).length() == size);
        // Of the server's two running ads, the one that started first.
        assertEquals("ad1", UserPrefs.getAdId());

        SplashActivity splash = splash();
        // The label starts at 4 s and drops by one after a second.
        assertEquals("跳过 4s", skipLabel(splash));
        Screen.idle(1000);
        assertEquals("跳过 3s", skipLabel(splash));

        // Tapping the ad finishes the splash and starts two screens, the main screen and the ad's
        // page.
        splash.findViewById(R.id.image).performClick();
        assertTrue(splash.isFinishing());
        // The page opens on top of the main screen (the last started comes first).
        Intent page = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The page gets the ad's link in the "url" extra.
        assertEquals("https://m.stickerapp.example/package?id=101", page.getStringExtra("url"));
    }

    @Test
    public void adCountsDownToTheMainScreen() throws Exception {
        File image = new File(AppConfig.adCacheDir, "ad9");
        // The ad's image file is made directly in the ad cache, named after the ad id, so the
        // splash has a file to show without any download.
        FileUtils.ensureFileExists(image);
        java.nio.file.Files.write(image.toPath(), new byte[]{1, 2, 3});
        AdInfoL ad = new AdInfoL();
        ad.setId("ad9");
        ad.setImage(image.getPath());
        ad.setOpenType(2);
        // Started a minute ago and ending in a minute, so the ad is running when the splash opens.
        ad.setStartDateTime(System.currentTimeMillis() - 60000);
        ad.setEndDateTime(System.currentTimeMillis() + 60000);
        UserPrefs.saveAdInfo(ad);

        SplashActivity splash = splash();
        // labels starts with the first label shown and takes each new label as it changes.
        List<String> labels = new ArrayList<>(Arrays.asList(skipLabel(splash)));
        int tenths = 0;
        // The loop steps 100 ms at a time, at most 50 steps (5 s), and stops as soon as the splash
        // finishes.
        for (; tenths < 50 && !splash.isFinishing(); tenths++) {
            Screen.idle(100);
            if (!splash.isFinishing() && !skipLabel(splash).equals(labels.get(labels.size() - 1))) {
                labels.add(skipLabel(splash));
            }
        }
        assertEquals(Arrays.asList("跳过 4s", "跳过 3s", "跳过 2s", "跳过 1s"), labels);
        // Four one-second labels mean the splash closes after about 40 tenths of a second; 39 to
        // 41 allows one step either way.
        assertTrue("closed after " + tenths + "/10 s", splash.isFinishing() && tenths >= 39 && tenths <= 41);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // Once its time is over the ad is cleared, and the splash shows none.
        ad.setEndDateTime(System.currentTimeMillis() - 1000);
        // With its end a second in the past, the saved ad is over: the next splash shows no label,
        // and the saved ad id is cleared.
        UserPrefs.saveAdInfo(ad);
        splash = splash();
        assertNull(skipLabel(splash));
        assertNull(UserPrefs.getAdId());
    }
}
