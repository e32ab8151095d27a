/*
 * Sends work to the main thread or to one shared cached thread pool. The handler and the pool are
 * made when the class loads and last for the whole process. ThrowingRunnable tasks go to them
 * directly, being Runnables, while a UiTask is wrapped so its perform becomes the Runnable's body.
 * On the main thread runOnMainThread runs the work inline, finishing before it returns; from any
 * other thread it only queues the work.
 */
package im.weshine.stickers.util;

import android.os.Handler;
import android.os.Looper;

import im.weshine.stickers.share.ThrowingRunnable;
import im.weshine.stickers.task.UiTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程相关工具: the main-thread handler and one shared pool for background work.
 */
public class ThreadUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool reuses idle threads and makes new ones as needed, so a submitted task does not
     * wait for another to end; the pool is not shut down here.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Runs at once when already on the main thread, otherwise posts to it.
     */
    private static void runOnMain(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void runOnMainThread(ThrowingRunnable runnable) {
        runOnMain(runnable);
    }

    public static void runOnMainThread(final UiTask task) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                task.perform();
            }
        });
    }

    public static void runOnMainThreadDelayed(ThrowingRunnable runnable, long delayMillis) {
        // Posted even when called on the main thread, so the delay applies in every case.
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void execute(ThrowingRunnable runnable) {
        executor.execute(runnable);
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Daemon threads do not keep the process alive on their own.
     */
    public static void startDaemon(Thread thread) {
        thread.setDaemon(true);
        thread.start();
    }

    public static boolean isWorkerThread() {
        return !isMainThread();
    }

    private static boolean isMainThread() {
        // Looper.myLooper is null on a thread without a looper, and that still counts as not the
        // main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
