/*
 * Subclasses supply run(); callers go through the final perform(), which only calls it.
 */
package im.weshine.stickers.task;

/**
 * A piece of work for the main thread, handed to ThreadUtils.runOnMainThread, which calls
 * {@link #perform()} there.
 */
public abstract class UiTask {

    protected abstract void run();

    public final void perform() {
        run();
    }
}
