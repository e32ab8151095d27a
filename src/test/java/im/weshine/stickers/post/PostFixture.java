/*
 * Shared device setup and helpers for the post tests. setUp must run first: it logs out, starts
 * the stub server and keeps its URL for logIn, photo and read, reports a connected Wi-Fi network,
 * grants storage reads and registers an in-memory media store. photo writes a file and inserts its
 * row into that store the way the media scanner would. The gallery helpers then drive the picker:
 * pickFor takes the screen's pending gallery request, waits for the grid to fill, taps the chosen
 * items and hands the result back through done.
 */
package im.weshine.stickers.post;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.Login;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.ui.activity.multifileselector.CustomGalleryActivity;
import stubserver.StubServer;

/**
 * The device the post tests run on: on Wi-Fi, storage readable, a media store the tests fill as
 * the media scanner would, the stand-in server; logged out until a test logs in.
 */
final class PostFixture {

    /** The media store: rows per table, each query answered with the columns it asks for. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows per content URI, kept in insertion order; every query returns them in that order.
         */
        private final Map<Uri, List<ContentValues>> tables = new HashMap<>();

        @Override
        public Uri insert(Uri uri, ContentValues row) {
            List<ContentValues> table = tables.computeIfAbsent(uri, u -> new ArrayList<>());
            table.add(row);
            // The id is the table's size after the add, so the first row gets 1; the same
            // ContentValues object stays in the table, now holding its _ID.
            row.put(MediaStore.MediaColumns._ID, table.size());
            // For example, the second photo inserted yields the content URI with 2 appended.
            return ContentUris.withAppendedId(uri, table.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Selection, arguments and sort order are ignored; a column the row lacks comes out
            // null, and a URI never inserted into yields an empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : tables.getOrDefault(uri, new ArrayList<>())) {
                MatrixCursor.RowBuilder values = cursor.newRow();
                for (String column : projection) {
                    values.add(row.get(column));
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Set by setUp; logIn, photo and read through it all need setUp to have run.
     */
    static String server;

    static void setUp() {
        // Every test starts logged out; only logIn changes that.
        UserPrefs.logout();
        server = StubServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // Reports a connected Wi-Fi network, so code that checks connectivity before uploading
        // goes ahead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registering under MediaStore.AUTHORITY sends the app's media queries and the inserts
        // made by photo to MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Logs in at the stand-in server (a WeChat sign-in) and keeps the login as the app does. */
    static void logIn() throws Exception {
        // The stub's auth answer is JSON whose "data" member is the Login that UserPrefs keeps.
        String answer = new String(read(server + "/v3.0/account/auth?account=wechat&code=post-tester"), "UTF-8");
        UserPrefs.saveLogin(new Gson().fromJson(new JsonParser().parse(answer).getAsJsonObject().get("data"), Login.class));
    }

    /** A photo (a placeholder PNG of the stand-in) saved in this folder and listed in the media store. */
    static File photo(String folder, String name, long modified) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        // Picks one of the stub's eight placeholder PNGs by modified: 1 gives 1002.png, 8 gives
        // 1001.png and 10 gives 1003.png, so photos up to seven steps apart differ in bytes.
        Files.write(file.toPath(), read(server + "/files/100" + (1 + modified % 8) + ".png"));
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // DATE_MODIFIED is the modified argument, which orders the gallery newest first.
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.WIDTH, 64);
        row.put(MediaStore.MediaColumns.HEIGHT, 64);
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    /**
     * Reads a whole URL body, either from the stub server or from an uploaded image URL handed
     * back to a page.
     */
    static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    static void idle() {
        // Runs every task queued on the main looper, including fragment commits and posted list
        // changes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (server and OSS answer on other threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 seconds, idling each time so posted results reach the UI;
        // the final assert checks once more and fails with "timed out".
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.call()) {
                return;
            }
        }
        assertTrue("timed out", condition.call());
    }

    /** Clicks what a person taps on the item at this position of a list (0: the item itself). */
    static void tapItem(RecyclerView list, int position, int viewId) {
        // Idling first lets the list lay out; the position must be bound, because a position with
        // no view holder cannot be tapped.
        idle();
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        (viewId == 0 ? item : item.findViewById(viewId)).performClick();
    }

    /** Opens the gallery the screen started for its result, once it lists its media. */
    static CustomGalleryActivity gallery(ShadowActivity.IntentForResult request, int count) throws Exception {
        CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, request.intent).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recycle_view);
        // The gallery fills its grid asynchronously, so it is returned only after exactly count
        // items are listed.
        waitFor(() -> grid.getAdapter().getItemCount() == count);
        return gallery;
    }

    /** Taps done in the gallery and hands its answer back to the screen that started it. */
    static void done(Activity screen, ShadowActivity.IntentForResult request, CustomGalleryActivity gallery) {
        gallery.findViewById(R.id.btn_done).performClick();
        // Feeds the gallery's result code and intent back to the screen as its activity result;
        // idling then applies that result.
        shadowOf(screen).receiveResult(request.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        idle();
    }

    /** Picks the items at these positions of the gallery's first folder (all media, newest first). */
    static void pickFor(Activity screen, int count, int... positions) throws Exception {
        // The screen must already have started the gallery for a result, or there is no request to
        // take.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        CustomGalleryActivity gallery = gallery(request, count);
        for (int position : positions) {
            tapItem(gallery.findViewById(R.id.recycle_view), position, R.id.imgQueue);
        }
        done(screen, request, gallery);
    }
}
