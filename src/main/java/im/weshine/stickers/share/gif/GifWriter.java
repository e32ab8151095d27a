/*
 * Turns a list of bitmaps into one GIF file. save starts one task per frame on the executor. Each
 * task encodes its bitmap into its own in-memory buffer and adds the result to a shared
 * synchronized list. A shared countdown makes whichever task finishes last call write. write
 * orders the frames, writes them and the trailer to the file on that worker thread, then posts the
 * listener call to the main looper.
 */
package im.weshine.stickers.share.gif;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import im.weshine.stickers.gif.encoder.GifEncoder;
import im.weshine.stickers.gif.encoder.GifFrame;

/**
 * 多线程编码各帧，按顺序写成一个 GIF 文件
 * Encodes the frames in parallel on the given executor (one GifEncoder per frame), then writes
 * them in order into one GIF file and tells the listener on the main thread.
 */
public class GifWriter {

    public interface OnGifSavedListener {
        void onGifSaved(String path);
    }

    /**
     * Frame delay, handed unchanged to every encoder.
     */
    private final int delay;
    private final ExecutorService executor;

    public GifWriter(int delay, ExecutorService executor) {
        this.delay = delay;
        this.executor = executor;
    }

    public void save(final List<Bitmap> frames, final String path, final OnGifSavedListener listener) {
        // Tasks add frames in the order they finish, not in frame order, and may add at the same
        // time, hence the synchronized list.
        final List<GifFrame> encoded = Collections.synchronizedList(new ArrayList<GifFrame>());
        // With an empty frames list no task runs, so nothing is written and the listener is never
        // called.
        final AtomicInteger remaining = new AtomicInteger(frames.size());
        for (int i = 0; i < frames.size(); i++) {
            final int index = i;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        GifEncoder encoder = new GifEncoder();
                        encoder.setDelay(delay);
                        encoder.setFirstFrame(index == 0);
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        encoder.start(output, index); // the file header goes before frame 0 only
                        GifFrame frame = encoder.encodeFrame(frames.get(index), index);
                        // A frame the encoder returns as null is left out, so the file then holds
                        // fewer frames.
                        if (frame != null) {
                            frame.setOutput(output);
                            encoded.add(frame);
                        }
                    } finally { // the last frame to finish writes the file, even if one failed
                        if (remaining.decrementAndGet() == 0) {
                            write(encoded, path, listener);
                        }
                    }
                }
            });
        }
    }

    private void write(List<GifFrame> encoded, final String path, final OnGifSavedListener listener) {
        // The list is in completion order; the bytes go out in the order given by GifFrame's
        // natural ordering.
        Collections.sort(encoded);
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            for (GifFrame frame : encoded) {
                frame.getOutput().writeTo(out);
            }
            out.write(0x3b); // trailer
        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure the listener is not called.
            return;
        }
        // write runs on an executor thread, so the callback is posted to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGifSaved(path);
                }
            }
        });
    }
}
