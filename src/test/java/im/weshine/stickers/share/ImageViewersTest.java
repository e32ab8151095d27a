/*
 * Drives the two image viewers under Robolectric. bigImage builds a JSON image list and passes it
 * to BigImageActivity.start from a throwaway launcher activity, then builds the viewer from the
 * intent that start recorded. MediaBrowseActivity is opened the same way through
 * Shares.mediaBrowser. The tests page the ViewPager, read the "n/total" position label, and click
 * the detail, store and page views. They then idle the main looper until a file, toast, dialog or
 * started activity appears. Shares.setUp runs before each test so external storage and the write
 * permission are ready for the save tests.
 */
package im.weshine.stickers.share;

import static im.weshine.stickers.account.Accounts.idle;
import static im.weshine.stickers.account.Accounts.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.*;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.TextView;

import com.facebook.cache.common.*;
import com.facebook.drawee.backends.pipeline.*;
import com.facebook.drawee.view.DraweeView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;

import im.weshine.stickers.R;
import im.weshine.stickers.net.ApiConfig;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.ui.activity.image.*;
import im.weshine.stickers.ui.dialog.ShareDialog;

/** The image viewers: BigImageActivity (which nothing opens, started as it is) and MediaBrowseActivity. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewersTest {

    @Before
    public void setUp() {
        Shares.setUp();
    }

    /**
     * Entry i gets link "/gif/i", so page i's detail button should open the API base URL plus that
     * path. index picks the first page shown: index 1 of three images shows "2/3".
     */
    private static BigImageActivity bigImage(int index, String... urls) {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < urls.length; i++) {
            list.append(i == 0 ? "" : ",").append("{\"url\":\"").append(urls[i]).append("\",\"link\":\"/gif/").append(i).append("\"}");
        }
        // start only records an intent on the launcher's shadow; nothing runs until that intent is
        // taken and built into a real activity.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        BigImageActivity.start(launcher, Shares.images("{\"index\":" + index + ",\"list\":[" + list + "]}"));
        return Robolectric.buildActivity(BigImageActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    /**
     * Reads the label the viewer keeps in step with the pager, formatted as current page (1-based)
     * over total.
     */
    private static String position(Activity viewer) {
        return ((TextView) viewer.findViewById(R.id.text_position)).getText().toString();
    }

    @Test
    public void bigImagePagesAndOpensTheDetail() {
        String[] urls = {Shares.url("1001.gif"), Shares.url("1002.gif"), Shares.url("1003.gif")};
        BigImageActivity viewer = bigImage(1, urls);
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        assertEquals("2/3", position(viewer));
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertEquals("3/3", position(viewer));
        // The pager keeps several pages alive at once, so every child is checked. A controller
        // built for the third URL matches the child whose image request is the same.
        PipelineDraweeController expected = (PipelineDraweeController) Fresco.newDraweeControllerBuilder().setUri(urls[2]).build();
        boolean shown = false;
        for (int i = 0; i < pager.getChildCount(); i++) {
            shown |= expected.isSameImageRequest(((DraweeView<?>) pager.getChildAt(i)).getController());
        }
        assertTrue(shown);
        // Page 2 is current, so the detail intent must carry link /gif/2 appended to the API base
        // URL.
        viewer.findViewById(R.id.text_detail).performClick();
        Intent detail = shadowOf(viewer).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(ApiConfig.getBaseUrl() + "/gif/2", detail.getStringExtra("url"));
    }

    @Test
    public void saveDownloadsTheImageIntoStorage() throws Exception {
        String url = Shares.url("1002.gif");
        bigImage(0, url).findViewById(R.id.text_store).performClick();
        // The save completes after the click returns, so the test polls for the md5-named file
        // before comparing bytes with the server's copy.
        idleUntil(() -> Shares.saved(url, ".gif").exists());
        assertArrayEquals(Shares.serverFile("1002.gif"), Files.readAllBytes(Shares.saved(url, ".gif").toPath()));
    }

    @Test
    public void saveTakesTheImageFromFrescosDiskCache() throws Exception {
        // The server has no such file: only the image pipeline's disk cache holds it.
        String url = Shares.url("seen-before.gif");
        byte[] image = Shares.serverFile("1005.gif");
        // Seeds Fresco's main disk cache with the URL as its key. The server has no file of this
        // name, so matching saved bytes prove the save read the cache.
        Fresco.getImagePipelineFactory().getMainFileCache().insert(new SimpleCacheKey(url), WriterCallbacks.from(image));
        bigImage(0, url).findViewById(R.id.text_store).performClick();
        idleUntil(() -> Shares.saved(url, ".gif").exists());
        assertArrayEquals(image, Files.readAllBytes(Shares.saved(url, ".gif").toPath()));
    }

    @Test
    public void imageTheServerLacksIsNotSaved() {
        String url = Shares.url("gone.gif");
        bigImage(0, url).findViewById(R.id.text_store).performClick();
        // The failed download is reported only through this toast, which the test waits for.
        idleUntil(() -> "图片下载失败".equals(ShadowToast.getTextOfLatestToast()));
        // A failed download must leave no file, empty or partial, at the save path.
        assertFalse(Shares.saved(url, ".gif").exists());
    }

    @Test
    public void mediaBrowserPagesSharesOnLongPressAndClosesOnTap() {
        MediaBrowseActivity viewer = Shares.mediaBrowser("p5", Shares.url("1001.gif"), Shares.url("1004.gif"));
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        assertEquals("1/2", position(viewer));
        pager.setCurrentItem(1);
        assertEquals("2/2", position(viewer));
        pager.setCurrentItem(0);

        View page = pager.getChildAt(0);
        // A lone ACTION_DOWN held for a second of looper time counts as a long press, which opens
        // the share dialog.
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShareDialog dialog = Shares.shownShareDialog();
        // This viewer's share dialog lists four platforms in its share row and two actions in its
        // other row.
        assertEquals(4, ((RecyclerView) dialog.findViewById(R.id.recycle_view_share)).getAdapter().getItemCount());
        assertEquals(2, ((RecyclerView) dialog.findViewById(R.id.recycle_view_other)).getAdapter().getItemCount());
        dialog.findViewById(R.id.btn_dialog_cancel).performClick();
        // Cancelling is given looper time so the dialog is gone before the page is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A plain tap on the page closes the viewer.
        page.performClick();
        idle();
        assertTrue(viewer.isFinishing());
    }
}
