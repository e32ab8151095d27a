/*
 * Stream copying and closing shared by FileUtils and ImageUtils. copyAndClose takes ownership of
 * both streams it is given, so the caller must not use them afterwards. closeQuietly lets finally
 * blocks close streams that may be null or already broken without a second exception replacing the
 * first result.
 */
package im.weshine.stickers.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 流相关工具
 */
public class StreamUtils {

    /**
     * Copies everything from in to out, then closes both, whatever happened. A failed copy is
     * printed and gives false.
     */
    public static boolean copyAndClose(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // A write error raised while closing would be swallowed by closeQuietly; flushing
            // first lets it reach the catch and give false.
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Package-private for FileUtils and ImageUtils. Close errors are dropped, because by then the
     * caller already has its result.
     */
    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
