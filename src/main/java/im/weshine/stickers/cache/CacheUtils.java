/*
 * Adds up the files of both cache locations into a K or M string for display, and empties them on
 * request. It recurses through directories with getDirSize and deletes through FileUtils.
 */
package im.weshine.stickers.cache;

import com.facebook.drawee.backends.pipeline.Fresco;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.util.AppConfig;
import im.weshine.stickers.util.FileUtils;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 缓存相关工具. The app's cache is AppConfig.cacheDir (images, shares, avatars) plus Fresco's disk
 * cache, which Fresco keeps in image_cache under the internal cache dir.
 */
public class CacheUtils {

    /**
     * This must match the folder name of Fresco's disk cache, or the size shown leaves Fresco's
     * images out.
     */
    private static final String FRESCO_DISK_CACHE = "image_cache";

    /**
     * Total bytes of the files under dir (a plain file counts its own length; missing gives 0).
     */
    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] children = dir.listFiles();
        // listFiles gives null when the directory cannot be read, which counts as 0 bytes instead
        // of failing.
        if (children != null) {
            for (File child : children) {
                size += getDirSize(child);
            }
        }
        return size;
    }

    /**
     * Deletes the file, or the directory and all it holds.
     */
    public static boolean deleteFile(File file) {
        // A null file counts as already deleted and returns true.
        return file == null || FileUtils.deleteRecursive(file.getPath());
    }

    /**
     * The cache size for display: "0K" when empty, "512.5K" below one megabyte, else "1.25M".
     */
    public static String getCacheSize() {
        long bytes = getDirSize(new File(AppConfig.cacheDir))
                + getDirSize(new File(GifApplication.getInstance().getCacheDir(), FRESCO_DISK_CACHE));
        if (bytes == 0) {
            return "0K";
        }
        // This shows up to two decimals with trailing zeros dropped, in the device locale. For
        // example, 524800 bytes gives 512.5K, and exactly 1048576 gives 1M.
        DecimalFormat format = new DecimalFormat("#0.##");
        if (bytes < 1024 * 1024) {
            return format.format(bytes / 1024.0) + "K";
        }
        return format.format(bytes / (1024.0 * 1024.0)) + "M";
    }

    /**
     * Empties Fresco's memory and disk caches and deletes AppConfig.cacheDir. Runs off the main
     * thread (SettingActivity calls it from a worker).
     */
    public static void clearCache() {
        // This is skipped when Fresco was never initialized, since its pipeline cannot be reached
        // then. The app directory is deleted either way.
        if (Fresco.hasBeenInitialized()) {
            Fresco.getImagePipeline().clearCaches();
        }
        deleteFile(new File(AppConfig.cacheDir));
    }
}
