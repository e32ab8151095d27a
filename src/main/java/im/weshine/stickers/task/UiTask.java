package im.weshine.stickers.task;

/**
 * A piece of work for the main thread, handed to ThreadUtils.runOnMainThread or UiThread.post,
 * which call {@link #perform()} there.
 */
public abstract class UiTask {

    protected abstract void run();

    public final void perform() {
        run();
    }
}
