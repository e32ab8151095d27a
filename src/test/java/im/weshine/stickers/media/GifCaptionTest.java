package im.weshine.stickers.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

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
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/gif";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    @Before
    public void setUp() throws Exception {
        // storage granted, as the main screen asks for it and then resets the folders
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppConfig.resetCacheDirs();
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "jiayou.gif");
        picture.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/stubserver/files/1003.gif")) {
            Files.copy(in, picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        MediaStoreProvider.path = picture.getPath();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Frame count, screen size and the first frame's delay (ms), as the JDK's GIF reader sees them. */
    private static int[] structure(File gif) throws Exception {
        try (ImageInputStream in = new FileImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            javax.imageio.metadata.IIOMetadataNode screen = (javax.imageio.metadata.IIOMetadataNode)
                    reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0");
            javax.imageio.metadata.IIOMetadataNode size = (javax.imageio.metadata.IIOMetadataNode)
                    screen.getElementsByTagName("LogicalScreenDescriptor").item(0);
            javax.imageio.metadata.IIOMetadataNode frame = (javax.imageio.metadata.IIOMetadataNode)
                    reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
            javax.imageio.metadata.IIOMetadataNode control = (javax.imageio.metadata.IIOMetadataNode)
                    frame.getElementsByTagName("GraphicControlExtension").item(0);
            return new int[]{reader.getNumImages(true),
                    Integer.parseInt(size.getAttribute("logicalScreenWidth")),
                    Integer.parseInt(size.getAttribute("logicalScreenHeight")),
                    Integer.parseInt(control.getAttribute("delayTime")) * 10};
        }
    }

    @Test
    public void captionedGifIsWrittenAndShown() throws Exception {
        long T0=System.nanoTime();
        GifTextActivity activity = Robolectric.buildActivity(GifTextActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GifTextActivity.class)).setup().get();
        SimpleDraweeView image = activity.findViewById(R.id.image_gif);
        System.out.println("DBG 142 " + (System.nanoTime()-T0)/1000000);

        image.performClick();
        System.out.println("DBG 145 " + (System.nanoTime()-T0)/1000000);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("DBG 147 " + (System.nanoTime()-T0)/1000000);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        System.out.println("DBG 149 " + (System.nanoTime()-T0)/1000000);
        assertEquals("image/gif", pick.intent.getType());
        System.out.println("DBG 151 " + (System.nanoTime()-T0)/1000000);
        Uri picked = Uri.parse("content://media/external/images/media/31");
        System.out.println("DBG 153 " + (System.nanoTime()-T0)/1000000);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        System.out.println("DBG 155 " + (System.nanoTime()-T0)/1000000);

        activity.findViewById(R.id.text_show).performClick();
        System.out.println("DBG 158 " + (System.nanoTime()-T0)/1000000);
        Media.idle();
        System.out.println("DBG 160 " + (System.nanoTime()-T0)/1000000);
        DialogFragment input = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("input_dialog_gif_text");
        System.out.println("DBG 162 " + (System.nanoTime()-T0)/1000000);
        ((EditText) input.getView().findViewById(R.id.edit_content)).setText("加油");
        System.out.println("DBG 164 " + (System.nanoTime()-T0)/1000000);
        input.getView().findViewById(R.id.btn_dialog_ok).performClick();
        System.out.println("DBG 166 " + (System.nanoTime()-T0)/1000000);
        assertEquals("加油", ((TextView) activity.findViewById(R.id.text_show)).getText().toString());
        System.out.println("DBG 168 " + (System.nanoTime()-T0)/1000000);

        final File out = new File(AppConfig.appStorageDir, "temp.gif");
        System.out.println("DBG 171 " + (System.nanoTime()-T0)/1000000);
        out.delete();
        System.out.println("DBG 173 " + (System.nanoTime()-T0)/1000000);
        activity.findViewById(R.id.btn_download).performClick();
        System.out.println("DBG 175 " + (System.nanoTime()-T0)/1000000);
        Media.waitFor(() -> "ok".equals(ShadowToast.getTextOfLatestToast()));
        System.out.println("DBG 177 " + (System.nanoTime()-T0)/1000000);

        int[] source = structure(new File(MediaStoreProvider.path));
        System.out.println("DBG 180 " + (System.nanoTime()-T0)/1000000);
        int[] written = structure(out);
        System.out.println("DBG 182 " + (System.nanoTime()-T0)/1000000);
        assertTrue(source[0] > 1);
        System.out.println("DBG 184 " + (System.nanoTime()-T0)/1000000);
        assertEquals(source[0], written[0]);
        System.out.println("DBG 186 " + (System.nanoTime()-T0)/1000000);
        assertEquals(source[1], written[1]);
        System.out.println("DBG 188 " + (System.nanoTime()-T0)/1000000);
        assertEquals(source[2], written[2]);
        System.out.println("DBG 190 " + (System.nanoTime()-T0)/1000000);
        assertEquals(source[3], written[3]);
        System.out.println("DBG 192 " + (System.nanoTime()-T0)/1000000);
        PipelineDraweeController shown = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse("file://" + out.getPath())).build();
        assertTrue(shown.isSameImageRequest(image.getController()));
        System.out.println("DBG 196 " + (System.nanoTime()-T0)/1000000);
    }

    @Test
    public void withoutAGifDownloadWritesNothing() {
        GifTextActivity activity = Robolectric.buildActivity(GifTextActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GifTextActivity.class)).setup().get();
        File out = new File(AppConfig.appStorageDir, "temp.gif");
        out.delete();
        activity.findViewById(R.id.btn_download).performClick();
        Media.idle();
        assertFalse(out.exists());
    }

    @Test
    public void decoderReadsBackWhatTheWriterWrote() throws Exception {
        List<Bitmap> frames = new ArrayList<>();
        for (int f = 0; f < 5; f++) {
            // many colours and few repeats, so the LZW table fills and starts again
            int[] pixels = new int[120 * 90];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 0xff000000 | (int) ((i + f * 997) * 2654435761L >>> 8) & 0xffffff;
            }
            frames.add(Bitmap.createBitmap(pixels, 120, 90, Bitmap.Config.ARGB_8888));
        }
        final File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "round/trip.gif");
        final String[] saved = new String[1];
        new GifWriter(70, Executors.newFixedThreadPool(3)).save(frames, out.getPath(), new GifWriter.OnGifSavedListener() {
            @Override
            public void onGifSaved(String path) {
                saved[0] = path;
            }
        });
        Media.waitFor(() -> saved[0] != null);
        assertEquals(out.getPath(), saved[0]);

        GifDecoder decoder = new GifDecoder();
        try (InputStream in = new FileInputStream(out)) {
            assertEquals(GifDecoder.STATUS_OK, decoder.read(in));
        }
        assertEquals(5, decoder.getFrameCount());
        for (int f = 0; f < 5; f++) {
            assertEquals(120, decoder.getFrame(f).getWidth());
            assertEquals(90, decoder.getFrame(f).getHeight());
            assertEquals(70, decoder.getFrameDelay(f));
        }
        assertEquals(5, structure(out)[0]);

        byte[] truncated = java.util.Arrays.copyOf(Files.readAllBytes(out.toPath()), 40);
        assertEquals(GifDecoder.STATUS_FORMAT_ERROR, new GifDecoder().read(new java.io.ByteArrayInputStream(truncated)));
    }
}
