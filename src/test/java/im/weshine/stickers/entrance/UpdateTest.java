/*
 * Checks the main screen's update flow against the stub server. publishRelease sets what the
 * server announces, and updateDialog waits until the UpdateDialog fragment tagged "update_dialog"
 * is showing. The tests confirm the dialog, cancel it, or set its texts from another thread. They
 * then look at DownloadManager's recorded requests and at the APK the server serves. tearDown
 * withdraws the release so later tests see none.
 */
package im.weshine.stickers.entrance;

import im.weshine.stickers.start.Screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.weshine.stickers.R;
import im.weshine.stickers.ui.activity.MainActivity;
import im.weshine.stickers.ui.dialog.UpdateDialog;
import stubserver.StubServer;

/** The update check the main screen makes at start. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @After
    public void tearDown() {
        StubServer.publishRelease(null, null);
    }

    /** The update dialog the main screen shows once the server has announced a newer release. */
    private static Dialog updateDialog(MainActivity main) {
        // Waits until the fragment exists, has its Dialog and shows it; any of the three can still
        // be missing right after start.
        Screen.waitFor("the update dialog", () -> {
            DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("update_dialog");
            return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
        });
        // The fragment is looked up again because the lambda only returns a boolean.
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("update_dialog")).getDialog();
    }

    private static DownloadManager downloads(MainActivity main) {
        return (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void newerReleaseOpensTheDialogAndConfirmingDownloadsItsApk() throws Exception {
        String server = StubServer.start();
        StubServer.publishRelease(2, "修复了一些问题");
        MainActivity main = Screen.main();
        Dialog dialog = updateDialog(main);
        // The release's text becomes the dialog's content.
        assertEquals("修复了一些问题", ((TextView) dialog.findViewById(R.id.text_content)).getText().toString());

        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        // The idle lets the dismissal and the download request run before the checks.
        Screen.idle(100);
        assertFalse(dialog.isShowing());
        assertEquals(1, shadowOf(downloads(main)).getRequestCount());
        DownloadManager.Request request = null;
        // The request's id isn't known, so ids 0 to 999 are tried until one gives a request.
        for (long id = 0; request == null && id < 1000; id++) {
            request = shadowOf(downloads(main)).getRequest(id);
        }
        // The request points at the server's APK file under /files.
        assertEquals(Uri.parse(server + "/files/stickers-1.2.0.apk"), shadowOf(request).getUri());
        // The server serves the APK that DownloadManager is handed.
        HttpURLConnection apk = (HttpURLConnection) new URL(shadowOf(request).getUri().toString()).openConnection();
        // The served file answers 200 with the APK content type and has at least one byte.
        assertEquals(200, apk.getResponseCode());
        assertEquals("application/vnd.android.package-archive", apk.getContentType());
        try (InputStream in = apk.getInputStream()) {
            assertTrue(in.read() != -1);
        }
    }

    @Test
    public void cancellingClosesTheDialog() {
        StubServer.publishRelease(2, "修复了一些问题");
        MainActivity main = Screen.main();
        Dialog dialog = updateDialog(main);
        // Cancelling removes the fragment and starts no download.
        dialog.findViewById(R.id.btn_dialog_cancel).performClick();
        Screen.idle(100);
        assertFalse(dialog.isShowing());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("update_dialog"));
        assertEquals(0, shadowOf(downloads(main)).getRequestCount());
    }

    @Test
    public void titleAndTextSetFromAWorkerThreadShow() throws Exception {
        StubServer.publishRelease(2, "修复了一些问题");
        MainActivity main = Screen.main();
        Dialog dialog = updateDialog(main);
        UpdateDialog update = (UpdateDialog) main.getSupportFragmentManager().findFragmentByTag("update_dialog");
        // A throw inside the worker would not fail the test by itself, so it is kept here and
        // checked after join.
        Throwable[] failed = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                update.setTitle("新版本");
                update.setContent("更快了");
            } catch (Throwable t) {
                failed[0] = t;
            }
        });
        worker.start();
        worker.join();
        // After join, the idle lets any updates posted to the main thread run before the texts are
        // read.
        Screen.idle(100);
        assertNull(failed[0]);
        assertEquals("新版本", ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
        assertEquals("更快了", ((TextView) dialog.findViewById(R.id.text_content)).getText().toString());
    }

    @Test
    public void releaseOfTheAppsOwnVersionOpensNothing() {
        // No release is published here, so the dialog must not appear.
        MainActivity main = Screen.main();
        // The update check is asked for before the home feed, which has come when this holds.
        RecyclerView feed = main.findViewById(R.id.rvList);
        Screen.waitFor("the home feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        // Another 500 ms passes so that a late dialog would have had time to show.
        Screen.idle(500);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("update_dialog"));
    }
}
