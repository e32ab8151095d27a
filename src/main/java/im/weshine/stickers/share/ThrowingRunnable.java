/*
 * Runnable base whose run calls execute and prints any Exception it throws, so the exception never
 * reaches the caller of run.
 */
package im.weshine.stickers.share;

public abstract class ThrowingRunnable implements Runnable {

    @Override
    public void run() {
        try {
            execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract void execute() throws InterruptedException;
}
