/*
 * Encodes bitmaps one at a time into GIF blocks on a stream supplied by the caller, using the base
 * encoder's pixel, palette and block writers. Call start first (frame index 0 writes the GIF89a
 * signature), then encodeFrame for each bitmap, then finish with a GifImage to write it. The
 * firstFrame flag decides whether the screen descriptor and loop extension are written, and finish
 * resets it and the shared buffers so the encoder can be reused.
 */
package im.weshine.stickers.gif.encoder;

import android.graphics.Bitmap;

import im.weshine.stickers.module.gif.core.BaseGifEncoder;
import im.weshine.stickers.module.gif.core.GifImage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 支持多个Frame的生成
 */
public class GifEncoder extends BaseGifEncoder {

    /**
     * Returns null when the bitmap is null, start has not succeeded, or writing throws an
     * IOException; otherwise returns a frame tagged with frameIndex so that frames can be sorted
     * later.
     */
    public GifFrame encodeFrame(Bitmap bitmap, int frameIndex) {
        boolean ok = true;
        GifFrame gifFrame = null;
        GifImage gifImage = null;
        if ((bitmap == null) || !started) {
            ok = false;
        } else {
            try {
                if (!sizeSet) {
                    // use first frame's size
                    setSize(bitmap.getWidth(), bitmap.getHeight());
                }
                currentImage = bitmap;
                preparePixels();
                quantizeColors();

                // Only the first frame writes the logical screen descriptor, and the loop
                // extension is written only when repeatCount is zero or more.
                if (firstFrame) {
                    writeScreenDescriptor();
                    writeFrameHeader();
                    if (repeatCount >= 0) {
                        writeLoopExtension();
                    }
                }
                writeFrameData();
                resetFrame();
                if (!firstFrame) {
                    writeFrameHeader();
                }
                gifImage = createImage();
            } catch (IOException e) {
                ok = false;
            }
        }

        if (ok) {
            gifFrame = new GifFrame(gifImage, frameIndex);
        }
        return gifFrame;
    }

    @Override
    public void setSize(int w, int h) {
        width = w;
        height = h;
        if (width < 1) {
            width = 200;
        }
        if (height < 1) {
            height = 200;
        }
        sizeSet = true;
    }

    public void setFirstFrame(boolean firstFrame) {
        this.firstFrame = firstFrame;
    }


    /**
     * closeStream is cleared, so finish flushes a stream owned by the caller but never closes it;
     * only frame index 0 writes the signature.
     */
    public boolean start(OutputStream os, int frameIndex) {
        boolean success = false;
        if (os != null) {
            success = true;
            closeStream = false;
            out = os;
            if (frameIndex == 0) {
                try {
                    writeString("GIF89a"); // header
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
            started = success;
        }
        return success;
    }

    private GifImage createImage() {
        return new GifImage(width, height, palette, transparentIndex);
    }

    /**
     * Returns false without writing anything when start was not called; all per-run state is reset
     * even when writing fails.
     */
    public boolean finish(boolean writeTrailer, GifImage gifImage) {
        if (!started) return false;
        boolean ok = true;
        started = false;
        try {
            gifImage.writeTo(out);
            if (writeTrailer) {
                out.write(0x3b); // gif trailer
            }
            out.flush();
            if (closeStream) {
                out.close();
            }
        } catch (IOException e) {
            ok = false;
        }

        // reset for subsequent use
        frameCount = 0;
        out = null;
        currentImage = null;
        pixels = null;
        palette = null;
        indexedPixels = null;
        closeStream = false;
        firstFrame = true;

        return ok;
    }
}
