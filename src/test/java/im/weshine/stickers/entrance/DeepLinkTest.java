/*
 * Opens weshineapp links the way Android would: the manifest's filter picks the entrance activity,
 * which is built with the link intent. The tests then check which screens that activity started
 * and with which extras. The entrance must finish itself, and the started intents are collected in
 * the order they were started, so MainActivity comes first and WebViewActivity second.
 */
package im.weshine.stickers.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import im.weshine.stickers.ui.activity.MainActivity;
import im.weshine.stickers.ui.activity.WebViewActivity;

/** weshineapp://stickers.android.app links, opened as Android opens them: by the manifest's filter. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /** Opens the link and returns what the entrance started, in order. */
    private static List<Intent> open(String link) throws Exception {
        // The browsable category is added as it is for links opened from a browser, so only
        // filters that accept it can match.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        // Makes the intent explicit for the resolved activity, so the built activity receives
        // exactly this link.
        view.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity entrance = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
                view).setup().get();
        // The entrance only forwards, so it must already be finishing after setup.
        assertTrue(entrance.isFinishing());
        List<Intent> started = new ArrayList<>();
        // Inserting each popped intent at index 0 reverses the pop order, so the list ends with
        // MainActivity first and WebViewActivity second.
        for (Intent next; (next = shadowOf(entrance).getNextStartedActivity()) != null; ) {
            started.add(0, next); // the last started comes first
        }
        return started;
    }

    private static List<String> screens(List<Intent> started) {
        return started.stream().map(intent -> intent.getComponent().getClassName()).collect(Collectors.toList());
    }

    @Test
    public void linkWithoutTypeOpensTheMainScreen() throws Exception {
        List<Intent> started = open("weshineapp://stickers.android.app");
        assertEquals(Arrays.asList(MainActivity.class.getName()), screens(started));
        // A link without a type opens tab 0.
        assertEquals(0, started.get(0).getIntExtra("tab", -1));
    }

    @Test
    public void webLinkOpensTheMainScreenWithThePageOnTop() throws Exception {
        String page = "https://m.stickerapp.example/package?id=101&from=link";
        // The page URL is encoded so that its own ? and & stay inside the url parameter and come
        // back whole in the extra.
        List<Intent> started = open("weshineapp://stickers.android.app?type=web&url=" + URLEncoder.encode(page, "utf-8"));
        assertEquals(Arrays.asList(MainActivity.class.getName(), WebViewActivity.class.getName()), screens(started));
        assertEquals(page, started.get(1).getStringExtra("url"));

        // A web link without its url falls back to the offline page.
        started = open("weshineapp://stickers.android.app?type=web&url=%20");
        // %20 decodes to a single space, so a blank url leads to the offline asset page.
        assertEquals("file:///android_asset/offnet1.html", started.get(1).getStringExtra("url"));
    }

    @Test
    public void otherTypeOpensTheOfflinePage() throws Exception {
        // An unknown type still opens MainActivity with a WebViewActivity on top, but ignores its
        // url.
        List<Intent> started = open("weshineapp://stickers.android.app?type=video&url=https%3A%2F%2Fexample.com");
        assertEquals(Arrays.asList(MainActivity.class.getName(), WebViewActivity.class.getName()), screens(started));
        assertEquals("file:///android_asset/offnet1.html", started.get(1).getStringExtra("url"));
    }
}
