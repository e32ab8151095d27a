/*
 * Shared fixtures for the share tests. setUp prepares accounts through Accounts.setUp, mounts
 * external storage, grants the write permission and resets the app's cache directories, and every
 * test class here calls it first. url and serverFile pair a StubServer address with the test
 * resource of the same name, so downloaded bytes can be compared. saved predicts where a save
 * lands. mediaBrowser, shownShareDialog, tap and lastQqRequest open screens, reach the share
 * dialog and read back what was sent. They idle the main looper so pending UI work is done first.
 */
package im.weshine.stickers.share;

import static im.weshine.stickers.account.Accounts.idle;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;

import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;

import im.weshine.stickers.account.Accounts;
import im.weshine.stickers.bean.JSBigImage;
import im.weshine.stickers.ui.activity.image.MediaBrowseActivity;
import im.weshine.stickers.ui.dialog.ShareDialog;
import im.weshine.stickers.util.*;
import stubserver.StubServer;

/** The share tests' device (Wi-Fi, storage granted, no WeChat or QQ unless installed) and their screens. */
final class Shares {

    private Shares() {
    }

    static void setUp() {
        Accounts.setUp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppConfig.resetCacheDirs();
    }

    /** A picture the stand-in server serves. */
    static String url(String file) {
        // Files are addressed under /files of the base address that start returns.
        return StubServer.start() + "/files/" + file;
    }

    static byte[] serverFile(String file) throws Exception {
        // Reads the file of that name from the test classpath, so expected bytes are compared
        // straight against what was downloaded.
        return Files.readAllBytes(new File(Shares.class.getResource("/stubserver/files/" + file).toURI()).toPath());
    }

    static long serverFileLength(String file) {
        try {
            return serverFile(file).length;
        } catch (Exception e) {
            // Rethrown unchecked so the method can run inside idleUntil lambdas, which cannot
            // throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** Where "save" puts a picture: the app's storage folder, named by the md5 of its URL. */
    static File saved(String url, String ext) {
        return new File(AppConfig.appStorageDir, DeviceUtils.md5(url) + ext);
    }

    static JSBigImage images(String json) {
        // Parses JSON in the shape a page passes into JSBigImage, the type both viewers' start
        // methods take.
        return new Gson().fromJson(json, JSBigImage.class);
    }

    /** MediaBrowseActivity as a page opens it (the bridge's showBigImage). */
    static MediaBrowseActivity mediaBrowser(String id, String... urls) {
        StringBuilder list = new StringBuilder();
        for (String url : urls) {
            // Builds url-only entries, comma-joined, with no separator before the first.
            list.append(list.length() == 0 ? "" : ",").append("{\"url\":\"").append(url).append("\"}");
        }
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // A null id is written as bare JSON null, since concatenating a null String yields null
        // unquoted; otherwise the id is quoted. The viewer then gets no post id rather than one
        // with that text.
        MediaBrowseActivity.start(page, images("{\"id\":" + (id == null ? null : "\"" + id + "\"") + ",\"index\":0,\"list\":[" + list + "]}"));
        Intent intent = shadowOf(page).getNextStartedActivity();
        return Robolectric.buildActivity(MediaBrowseActivity.class, intent).setup().get();
    }

    static ShareDialog shownShareDialog() {
        idle();
        // Takes the most recent dialog. The cast fails if some other dialog was shown last, and
        // the assertion fails if it is not showing.
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps a cell of one of the share dialog's rows. */
    static void tap(ShareDialog dialog, int row, int position) {
        idle();
        RecyclerView recycler = dialog.findViewById(row);
        // Assumes the cell is laid out: findViewHolderForAdapterPosition returns null for one that
        // is not, and the click then throws.
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The last request a share handed to QQ (QQ's activity, started for a result). */
    static Intent lastQqRequest(Activity activity) {
        Intent last = null;
        ShadowActivity.IntentForResult next;
        // Drains every recorded for-result start and keeps the last one aimed at QQ's package.
        // Each call therefore sees only starts made since the previous call.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null && Accounts.QQ.equals(next.intent.getComponent().getPackageName())) {
                last = next.intent;
            }
        }
        return last;
    }
}
