/*
 * Wraps Fresco and Canvas for the image jobs the screens need. Each load method builds a new
 * controller and passes the drawee's current one as the old controller, so Fresco can reuse it.
 * The bitmap helpers draw and encode on the calling thread and keep no state. saveBitmap closes
 * its stream through StreamUtils.
 */
package im.weshine.stickers.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片相关工具: loading into Fresco drawees, and small bitmap jobs for sharing.
 */
public class ImageUtils {

    public static void loadImage(SimpleDraweeView view, String url) {
        // A null url is passed on as a null Uri instead of reaching Uri.parse.
        loadImage(view, url == null ? null : Uri.parse(url));
    }

    /**
     * Animated images (GIF, WebP) start playing as soon as they are loaded.
     */
    public static void loadImage(SimpleDraweeView view, Uri uri) {
        view.setController(Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setOldController(view.getController())
                .build());
    }

    /**
     * Decodes the image down to about width x height, for thumbnails of large local files.
     */
    public static void loadImageResized(SimpleDraweeView view, Uri uri, int width, int height) {
        // ResizeOptions asks the pipeline to decode smaller than the source, so a small view need
        // not hold the full-size bitmap.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(width, height))
                .build();
        // Unlike loadImage, auto-play is left at the builder's default here.
        view.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(view.getController())
                .build());
    }

    /** The file URI of a path; a path its caller already gave as "file://" + path is taken as that path. */
    public static Uri toFileUri(String path) {
        return Uri.fromFile(new File(path.startsWith("file://") ? path.substring(7) : path));
    }

    /**
     * A copy of background with overlay drawn centred on it; background's size is kept.
     */
    public static Bitmap combineBitmaps(Bitmap background, Bitmap overlay) {
        // ARGB_8888 keeps an alpha channel, so the overlay's transparent parts let the background
        // show through.
        Bitmap result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(background, 0, 0, null);
        // The offsets are half the size difference: a 100x100 overlay on a 300x200 background is
        // drawn at (100, 50). A larger overlay gets negative offsets and is cropped evenly on each
        // side.
        canvas.drawBitmap(overlay, (background.getWidth() - overlay.getWidth()) / 2f,
                (background.getHeight() - overlay.getHeight()) / 2f, null);
        return result;
    }

    /**
     * Writes the bitmap to path as PNG, or JPEG when the path ends in .jpg/.jpeg. False on failure.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        String lower = path.toLowerCase();
        // Any other ending, .gif or .webp included, is written as PNG.
        Bitmap.CompressFormat format = lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // 100 is the top of the 0 to 100 quality range; PNG is lossless and ignores the value.
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            StreamUtils.closeQuietly(out);
        }
    }
}
