/*
 * Exercises the GIF caption screen end to end, along with the GifWriter and GifDecoder under it.
 * setUp grants storage, copies a test GIF into the pictures folder and registers
 * MediaStoreProvider, whose cursor gives that file's path when the screen resolves a picked
 * content URI. The tests pick the GIF, enter a caption and save, then compare the saved temp.gif
 * with the source through read. read takes frame count, size and first delay from GifDecoder and
 * checks the count against the JDK reader. The last test writes frames directly and reads them
 * back, including a truncated file.
 */
package im.weshine.stickers.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;

import im.weshine.stickers.R;
import im.weshine.stickers.share.gif.GifDecoder;
import im.weshine.stickers.share.gif.GifWriter;
import im.weshine.stickers.ui.activity.GifTextActivity;
import im.weshine.stickers.util.AppConfig;

/**
 * The GIF caption maker (GifTextActivity, started directly: nothing in the app opens it) and the
 * GIF classes under it. Files are checked by their structure (frames, size, delay), read by the
 * app's GifDecoder and by the JDK's own GIF reader; no pixel is compared.
 */
@RunWith(RobolectricTestRunner.class)
public class GifCaptionTest {

    /** The device's media store, as far as the app asks it: a picked image's file path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The DATA value that every query returns; a test sets it to null so the screen gets no
         * file path.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers every query, whatever the URI or projection, with one row holding only DATA.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Every URI is typed as a GIF.
         */
        @Override public String getType(Uri uri) { return "image/gif"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // storage granted, as the main screen asks for it and then resets the folders
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cache folders are reset after the grant, so they are made under the mounted storage.
        AppConfig.resetCacheDirs();
        // The source GIF is copied to a real file in the pictures folder, so the screen can open
        // it by path.
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "jiayou.gif");
        picture.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/stubserver/files/1003.gif")) {
            Files.copy(in, picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        MediaStoreProvider.path = picture.getPath();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Frame count, width, height and first delay (ms) of a GIF file as the app's GifDecoder reads
     * it; the JDK's own GIF reader must find as many frames.
     */
    private static int[] read(File gif) throws Exception {
        GifDecoder decoder = new GifDecoder();
        try (InputStream in = new FileInputStream(gif)) {
            // Reading must end with STATUS_OK before the counts mean anything.
            assertEquals(GifDecoder.STATUS_OK, decoder.read(in));
        }
        ImageReader jdk = ImageIO.getImageReadersByFormatName("gif").next();
        jdk.setInput(new FileImageInputStream(gif));
        // getNumImages(true) makes the JDK reader scan the whole file, and its count must equal
        // the decoder's.
        assertEquals(decoder.getFrameCount(), jdk.getNumImages(true));
        Bitmap first = decoder.getBitmap();
        // Width and height come from the first frame's Bitmap, and the delay is frame 0's.
        return new int[]{decoder.getFrameCount(), first.getWidth(), first.getHeight(), decoder.getFrameDelay(0)};
    }

    @Test
    public void captionedGifIsWrittenAndShown() throws Exception {
        GifTextActivity activity = Robolectric.buildActivity(GifTextActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GifTextActivity.class)).setup().get();
        SimpleDraweeView image = activity.findViewById(R.id.image_gif);

        // Tapping the image opens a picker for GIFs, answered below with a content URI that the
        // provider resolves to the copied file.
        image.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/gif", pick.intent.getType());
        // The id at the end is never read, because the provider gives the same path for any query.
        Uri picked = Uri.parse("content://media/external/images/media/31");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // Tapping the caption text opens the input dialog; the idle lets the fragment show before
        // it is looked up.
        activity.findViewById(R.id.text_show).performClick();
        Media.idle();
        DialogFragment input = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("input_dialog_gif_text");
        ((EditText) input.getView().findViewById(R.id.edit_content)).setText("加油");
        input.getView().findViewById(R.id.btn_dialog_ok).performClick();
        // Confirming puts the entered text on text_show.
        assertEquals("加油", ((TextView) activity.findViewById(R.id.text_show)).getText().toString());

        final File out = new File(AppConfig.appStorageDir, "temp.gif");
        // The file is deleted first, so the file read below must be the one this save wrote.
        out.delete();
        activity.findViewById(R.id.btn_download).performClick();
        // The save ends with an "ok" toast, which is waited for because it comes only after the
        // save has finished.
        Media.waitFor(() -> "ok".equals(ShadowToast.getTextOfLatestToast()));

        int[] source = read(new File(MediaStoreProvider.path));
        // The source has more than one frame, so the comparison proves the animation is kept and
        // not just one picture.
        assertTrue(source[0] > 1);
        // The output must match the source in frame count, size and first delay.
        assertArrayEquals(source, read(out));
        PipelineDraweeController shown = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse("file://" + out.getPath())).build();
        assertTrue(shown.isSameImageRequest(image.getController()));
    }

    /** A picked GIF the media store names no file path for is read from its content, off the main thread. */
    @Test
    public void gifWithoutAFilePathIsReadOffTheMainThread() throws Exception {
        File picture = new File(MediaStoreProvider.path);
        // With no path in the row, the screen has to read the picked URI's content.
        MediaStoreProvider.path = null;
        Uri picked = Uri.parse("content://media/external/images/media/32");
        final Thread[] reader = new Thread[1];
        // The stream serves the copied file and records the thread of each read(b, off, len) call.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked,
                new FilterInputStream(new FileInputStream(picture)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        reader[0] = Thread.currentThread();
                        return super.read(b, off, len);
                    }
                });
        GifTextActivity activity = Robolectric.buildActivity(GifTextActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GifTextActivity.class)).setup().get();
        activity.findViewById(R.id.image_gif).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(picked));

        File out = new File(AppConfig.appStorageDir, "temp.gif");
        out.delete();
        activity.findViewById(R.id.btn_download).performClick();
        Media.waitFor(() -> "ok".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(reader[0]);
        // The reads happened, and not on the main looper's thread.
        assertNotSame(Looper.getMainLooper().getThread(), reader[0]);
        // The result matches the source file as read by path.
        assertArrayEquals(read(picture), read(out));
    }

    @Test
    public void decoderReadsBackWhatTheWriterWrote() throws Exception {
        List<Bitmap> frames = new ArrayList<>();
        for (int f = 0; f < 5; f++) {
            // many colours and few repeats, so the LZW table fills and starts again
            int[] pixels = new int[120 * 90];
            for (int i = 0; i < pixels.length; i++) {
                // Each pixel is opaque (alpha 0xff), and its colour is the low 24 bits of a
                // product over its index; adding f * 997 shifts each frame so no two frames are
                // alike.
                pixels[i] = 0xff000000 | (int) ((i + f * 997) * 2654435761L >>> 8) & 0xffffff;
            }
            frames.add(Bitmap.createBitmap(pixels, 120, 90, Bitmap.Config.ARGB_8888));
        }
        final File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "round/trip.gif");
        final String[] saved = new String[1];
        // GifWriter gets a delay of 70 and a pool of three threads. save reports the written path
        // through the callback, which the test waits for.
        new GifWriter(70, Executors.newFixedThreadPool(3)).save(frames, out.getPath(), path -> saved[0] = path);
        Media.waitFor(() -> saved[0] != null);
        // The callback hands back exactly the path that was asked for.
        assertEquals(out.getPath(), saved[0]);

        // 70 comes back as frame 0's delay in ms, along with all five 120 × 90 frames.
        assertArrayEquals(new int[]{5, 120, 90, 70}, read(out));

        byte[] truncated = Arrays.copyOf(Files.readAllBytes(out.toPath()), 40);
        // Only the first 40 bytes are kept, so the decoder must report a format error instead of
        // OK.
        assertEquals(GifDecoder.STATUS_FORMAT_ERROR, new GifDecoder().read(new ByteArrayInputStream(truncated)));
    }
}
