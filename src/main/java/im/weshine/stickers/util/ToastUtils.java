/*
 * Shows short or long toasts with the application context, whoever calls. Every public method ends
 * in the private show, which wraps Toast.makeText and show in a ThrowingRunnable for
 * ThreadUtils.runOnMainThread. Called from the main thread, the toast is shown before the method
 * returns.
 */
package im.weshine.stickers.util;

import android.widget.Toast;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.share.ThrowingRunnable;

/**
 * Toasts from any thread: OkHttp and OSS callbacks call these off the main thread, so the toast
 * itself is always made and shown on the main thread.
 */
public class ToastUtils {

    public static void showToast(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    public static void showToast(int resId) {
        // The string is looked up on the caller's thread before being handed on.
        show(GifApplication.getInstance().getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showLongToast(String msg) {
        show(msg, Toast.LENGTH_LONG);
    }

    /**
     * The same as showToast(String): a short toast.
     */
    public static void show(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    private static void show(final String msg, final int duration) {
        ThreadUtils.runOnMainThread(new ThrowingRunnable() {
            @Override
            protected void execute() {
                // The application context keeps the toast from holding on to an activity that may
                // already be gone.
                Toast.makeText(GifApplication.getInstance(), msg, duration).show();
            }
        });
    }
}
