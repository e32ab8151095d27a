/*
 * Small file helpers that keep no state and work on one path or File at a time. Reading and
 * copying hand both streams to StreamUtils.copyAndClose, which closes them. The md5 and append
 * paths close their own stream in finally through StreamUtils.closeQuietly. getPathFromUri goes
 * through the application's ContentResolver for content uris. Most booleans say whether the wanted
 * end state holds, not whether this call changed anything.
 */
package im.weshine.stickers.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import im.weshine.stickers.GifApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件相关工具. Failures are printed and reported by the return value, never thrown.
 */
public class FileUtils {

    /**
     * The whole file as UTF-8 text, or null when it is missing or unreadable.
     */
    public static String readFileToString(File file) {
        // Checked before any stream is opened, so a missing, directory or unreadable path gives
        // null at once.
        if (file == null || !file.isFile() || !file.canRead()) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // copyAndClose closes both the FileInputStream and out in every case, so no finally is
            // needed here; its false (a read failure) becomes null.
            if (!StreamUtils.copyAndClose(new FileInputStream(file), out)) {
                return null;
            }
            // toString with a charset name only throws for an unknown name, and UTF-8 is a
            // standard charset.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates the file, and its parent directories, when it does not exist yet. True when the file
     * exists afterwards.
     */
    public static boolean ensureFileExists(File file) {
        if (file.exists()) {
            return true;
        }
        File parent = file.getParentFile();
        // The result of mkdirs is not checked; if it fails, createNewFile below throws and the
        // method answers false.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            // createNewFile gives false when the file appeared in between; the exists check still
            // counts that as success.
            return file.createNewFile() || file.exists();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean ensureFileExists(String path) {
        return ensureFileExists(new File(path));
    }

    public static boolean ensureParentDirExists(String path) {
        File parent = new File(path).getParentFile();
        // True for a bare name with no parent, a parent that is already a directory, or one that
        // mkdirs created. A parent that exists as a plain file gives false.
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }

    /**
     * Appends the text and a line break at the end of the file.
     */
    public static boolean appendLine(File file, String line) {
        FileWriter writer = null;
        try {
            // The true flag opens in append mode, so earlier lines stay; FileWriter writes in the
            // platform default charset.
            writer = new FileWriter(file, true);
            writer.write(line);
            writer.write("\n");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            StreamUtils.closeQuietly(writer);
        }
    }

    /**
     * Lower-case hex md5 of the file's bytes, or null when it cannot be read.
     */
    public static String getFileMd5(String path) {
        if (path == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Read in 8 KiB chunks, so a large file is hashed without being held in memory.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            // MD5 gives 16 bytes, so the answer is 32 hex characters.
            return StringUtils.bytesToHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }

    /**
     * Deletes the file, or the directory with everything under it.
     */
    public static boolean deleteRecursive(String path) {
        return deleteRecursive(new File(path));
    }

    static boolean deleteRecursive(File file) {
        // listFiles is null for a plain file, and also when a directory cannot be listed; then
        // only the delete below is tried.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                // The children's answers are ignored; the final check on file itself decides, and
                // a directory fails to delete while anything is left inside.
                deleteRecursive(child);
            }
        }
        // A path that did not exist counts as deleted: delete gives false, but exists is false
        // too.
        return file.delete() || !file.exists();
    }

    /**
     * The local path behind a file:// or content:// uri (the content provider's _data column), or
     * null when there is none.
     */
    public static String getPathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // Only the DATA column is asked for, so it is column 0 below.
            Cursor cursor = GifApplication.getInstance().getContentResolver()
                    .query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // Only the first row is read; a cursor with no rows falls through to null.
                        return cursor.getString(0);
                    }
                } finally {
                    // Closed in finally, so the early return above does not leave the cursor open.
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Copies source over target; false when the source cannot be read or the target written.
     */
    public static boolean copyFile(String source, String target) {
        InputStream in = null;
        try {
            in = new FileInputStream(source);
            // copyAndClose closes both streams; when it answers false after some bytes were
            // written, the target has already been truncated and partly filled.
            return StreamUtils.copyAndClose(in, new FileOutputStream(target));
        } catch (IOException e) {
            e.printStackTrace();
            // Reached when either stream cannot be opened; only in can be open at that point, and
            // closeQuietly accepts the null it holds when the source failed.
            StreamUtils.closeQuietly(in);
            return false;
        }
    }
}
