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

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import im.weshine.stickers.R;
import im.weshine.stickers.bean.Login;
import im.weshine.stickers.prefs.UserPrefs;
import im.weshine.stickers.ui.activity.multifileselector.CustomGalleryActivity;
import stubserver.StubServer;

/**
 * The device the post tests run on: on Wi-Fi, storage readable, a media store the tests fill as
 * the media scanner would, and a user logged in at the stand-in server.
 */
final class PostFixture {

    /** The media store's provider: rows per table, answered with the columns a query asks for. */
    public static class MediaStoreProvider extends ContentProvider {
        private final List<Uri> tables = new ArrayList<>();
        private final List<List<ContentValues>> rows = new ArrayList<>();

        private List<ContentValues> table(Uri uri) {
            if (!tables.contains(uri)) {
                tables.add(uri);
                rows.add(new ArrayList<ContentValues>());
            }
            return rows.get(tables.indexOf(uri));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            List<ContentValues> table = table(uri);
            values.put(MediaStore.MediaColumns._ID, table.size() + 1);
            table.add(values);
            return ContentUris.withAppendedId(uri, table.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : table(uri)) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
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

    static String server;

    static void setUp() throws Exception {
        server = StubServer.start();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Logs in at the stand-in server (a WeChat sign-in) and keeps the login as the app does. */
    static void logIn() throws Exception {
        String answer = read(new URL(server + "/v3.0/account/auth?account=wechat&code=post-tester"));
        JsonObject data = new JsonParser().parse(answer).getAsJsonObject().getAsJsonObject("data");
        UserPrefs.saveLogin(new Gson().fromJson(data, Login.class));
    }

    /**
     * A photo (one of the stand-in's placeholder PNGs) saved under the external storage folder
     * and listed in the media store; returns the file.
     */
    static File photo(String folder, String name, long modified) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/files/100" + (1 + modified % 8) + ".png")) {
            Files.copy(in, file.toPath());
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.WIDTH, 64);
        row.put(MediaStore.MediaColumns.HEIGHT, 64);
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    static String read(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            return new String(readAll(in), "UTF-8");
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (server and OSS answers come on other threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.call()) {
                return;
            }
        }
        assertTrue("timed out", condition.call());
    }

    /** Clicks the view a person taps on the item at this position of a list (0: the item itself). */
    static void tapItem(RecyclerView list, int position, int viewId) {
        idle();
        android.view.View item = list.findViewHolderForAdapterPosition(position).itemView;
        (viewId == 0 ? item : item.findViewById(viewId)).performClick();
    }

    /**
     * Opens the gallery the screen started for its result, taps the items at these positions of
     * the folder it shows first (all media, newest first), then done, and hands its answer back.
     */
    static void pickFor(Activity screen, int... positions) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, request.intent).setup().get();
        final RecyclerView grid = gallery.findViewById(R.id.recycle_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getItemCount() > 0;
            }
        });
        for (int position : positions) {
            tapItem(grid, position, R.id.imgQueue);
        }
        gallery.findViewById(R.id.btn_done).performClick();
        shadowOf(screen).receiveResult(request.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        idle();
    }

    /** Waits until the activity has finished; then its result is set. */
    static void waitForFinish(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }
}
