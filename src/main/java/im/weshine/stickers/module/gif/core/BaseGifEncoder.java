/*
 * Turns one Bitmap at a time into GIF frame bytes on a shared output stream. Each frame's steps
 * depend on the arrays the previous step filled: preparePixels fills pixels, and quantizeColors
 * turns them into palette and indexedPixels. writeFrameHeader and writeFrameData then emit the
 * control extension, the descriptor with its local table, and the LZW data, and resetFrame drops
 * the arrays and counts the frame. The screen descriptor and loop extension are separate writers
 * for the subclass to place.
 */
package im.weshine.stickers.module.gif.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GIF89a 编码的基础部分：像素准备、颜色量化（中位切分）、各数据块的写入和 LZW 压缩
 * The GIF89a writers a frame encoder is built from: pixel preparation, median-cut colour
 * quantization, the screen descriptor, graphic control and loop extensions, and LZW frame data.
 * Index 255 is kept for transparent pixels, so every frame can share one graphic control layout.
 */
public abstract class BaseGifEncoder {
    /**
     * This is the highest palette index. Quantization stops at 255 colours, so this index is never
     * given to a visible colour.
     */
    private static final int TRANSPARENT = 255;

    protected boolean started;
    protected boolean sizeSet;
    protected boolean firstFrame = true;
    protected boolean closeStream;
    protected int width;
    protected int height;
    protected int repeatCount = 0; // 0: loop for ever
    protected int frameCount;
    protected int transparentIndex = TRANSPARENT;
    protected int delay; // ms
    protected Bitmap currentImage;
    protected OutputStream out;
    protected int[] pixels;
    protected byte[] indexedPixels;
    protected byte[] palette;

    public abstract void setSize(int w, int h);

    public void setDelay(int ms) {
        delay = ms;
    }

    protected void preparePixels() {
        Bitmap image = currentImage;
        // A bitmap of another size is scaled to width by height first, so every frame fills the
        // whole area set by setSize.
        if (image.getWidth() != width || image.getHeight() != height) {
            image = Bitmap.createScaledBitmap(image, width, height, true);
        }
        pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    protected void quantizeColors() {
        Map<Integer, Integer> counts = new HashMap<>();
        for (int p : pixels) {
            // Pixels with alpha below 128 become transparent and are left out of the colour count.
            // Alpha is dropped from the rest, so a half-transparent red counts as solid red.
            if (Color.alpha(p) >= 128) {
                Integer c = p & 0xffffff;
                Integer n = counts.get(c);
                counts.put(c, n == null ? 1 : n + 1);
            }
        }
        List<List<Integer>> boxes = new ArrayList<>();
        List<int[]> spans = new ArrayList<>(); // per box: widest channel range and its shift
        if (!counts.isEmpty()) {
            boxes.add(new ArrayList<>(counts.keySet()));
            spans.add(span(boxes.get(0)));
        }
        // median cut: split the box with the widest channel range until 255 boxes
        while (boxes.size() < TRANSPARENT) {
            int best = -1, bestRange = 0;
            for (int i = 0; i < boxes.size(); i++) {
                // The comparison is strict, so a box holding a single colour has range 0 and is
                // never split. When no box has any range left, best stays -1 and the loop ends;
                // for example, a frame with 3 colours ends with 3 boxes.
                if (spans.get(i)[0] > bestRange) {
                    best = i;
                    bestRange = spans.get(i)[0];
                }
            }
            if (best < 0) break;
            final int shift = spans.get(best)[1];
            List<Integer> box = boxes.get(best);
            // The box is sorted by its widest channel only, then cut at the middle of its distinct
            // colours rather than its pixel count. Both halves are non-empty, because a box with
            // range above 0 holds at least two colours.
            Collections.sort(box, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    return ((a >> shift) & 0xff) - ((b >> shift) & 0xff);
                }
            });
            int half = box.size() / 2;
            boxes.set(best, new ArrayList<>(box.subList(0, half)));
            spans.set(best, span(boxes.get(best)));
            boxes.add(new ArrayList<>(box.subList(half, box.size())));
            spans.add(span(boxes.get(boxes.size() - 1)));
        }
        // The 768 bytes are 256 RGB entries. Entry 255 is never filled and stays black for the
        // transparent index.
        palette = new byte[768];
        Map<Integer, Integer> indexOf = new HashMap<>();
        for (int i = 0; i < boxes.size(); i++) {
            long r = 0, g = 0, b = 0, total = 0;
            for (int c : boxes.get(i)) {
                int n = counts.get(c);
                r += ((c >> 16) & 0xff) * (long) n;
                g += ((c >> 8) & 0xff) * (long) n;
                b += (c & 0xff) * (long) n;
                total += n;
                indexOf.put(c, i);
            }
            // Each entry is the pixel-weighted mean of its box. For example, 3 pixels of 0x000000
            // and 1 of 0x0000ff give blue 255 / 4 = 63.
            palette[i * 3] = (byte) (r / total);
            palette[i * 3 + 1] = (byte) (g / total);
            palette[i * 3 + 2] = (byte) (b / total);
        }
        indexedPixels = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            indexedPixels[i] = (byte) (Color.alpha(p) < 128 ? transparentIndex : indexOf.get(p & 0xffffff));
        }
    }

    /**
     * Checks blue (shift 0), green (8) and red (16), keeping the earlier channel on a tie. It
     * returns the widest range and its shift.
     */
    private static int[] span(List<Integer> box) {
        int[] result = {0, 0};
        for (int shift = 0; shift <= 16; shift += 8) {
            int min = 255, max = 0;
            for (int c : box) {
                int v = (c >> shift) & 0xff;
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            if (max - min > result[0]) {
                result[0] = max - min;
                result[1] = shift;
            }
        }
        return result;
    }

    protected void writeScreenDescriptor() throws IOException {
        GifImage.writeShort(out, width);
        GifImage.writeShort(out, height);
        out.write(0x70); // no global colour table, 8 bits of colour resolution
        out.write(0); // background colour index
        out.write(0); // pixel aspect ratio
    }

    /** Graphic control extension: delay, disposal and the transparent index of the frame that follows. */
    protected void writeFrameHeader() throws IOException {
        out.write(0x21);
        out.write(0xf9);
        out.write(4);
        out.write((2 << 2) | 1); // restore to background, transparent colour given
        // GIF delays are in hundredths of a second, so 95 ms becomes 10 and anything under 5 ms
        // becomes 0.
        GifImage.writeShort(out, Math.round(delay / 10f));
        out.write(transparentIndex);
        out.write(0);
    }

    protected void writeLoopExtension() throws IOException {
        out.write(0x21);
        out.write(0xff);
        out.write(11);
        writeString("NETSCAPE2.0");
        out.write(3);
        out.write(1);
        GifImage.writeShort(out, repeatCount);
        out.write(0);
    }

    protected void writeFrameData() throws IOException {
        new GifImage(width, height, palette, transparentIndex).writeTo(out);
        writeLzw(indexedPixels);
    }

    protected void resetFrame() {
        // Clearing the arrays means preparePixels and quantizeColors must run again before the
        // next frame data is written.
        firstFrame = false;
        frameCount++;
        pixels = null;
        indexedPixels = null;
    }

    protected void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            out.write((byte) s.charAt(i));
        }
    }

    private void writeLzw(byte[] data) throws IOException {
        // Indices are full bytes, so the minimum code size is 8. This makes clear 256 and end 257,
        // the first free code 258, and codes start 9 bits wide.
        final int minCodeSize = 8, clear = 1 << minCodeSize, end = clear + 1;
        out.write(minCodeSize);
        BlockWriter bits = new BlockWriter(out);
        Map<Integer, Integer> table = new HashMap<>();
        int codeSize = minCodeSize + 1, next = end + 1;
        bits.write(clear, codeSize);
        int prefix = -1;
        // For the bytes 5 5 5, the codes are clear, 5, 258 (the pair 5 5 added after the first
        // miss), then end.
        for (byte d : data) {
            int k = d & 0xff;
            if (prefix < 0) {
                prefix = k;
                continue;
            }
            // The key packs the prefix code (at most 12 bits) above the byte, so it fits an int
            // and is unique per string plus byte.
            Integer code = table.get((prefix << 8) | k);
            if (code != null) {
                prefix = code;
                continue;
            }
            bits.write(prefix, codeSize);
            // Below 4096, the new string gets the next code and the width grows once next passes
            // the current limit. At 4096, a clear code is sent and the table restarts at 9 bits.
            if (next < 4096) {
                table.put((prefix << 8) | k, next++);
                if (next > (1 << codeSize) && codeSize < 12) codeSize++;
            } else {
                bits.write(clear, codeSize);
                table.clear();
                codeSize = minCodeSize + 1;
                next = end + 1;
            }
            prefix = k;
        }
        if (prefix >= 0) {
            bits.write(prefix, codeSize);
            // The width is checked once more before the end code, so end goes out at 10 bits when
            // next has reached 512 under a 9-bit width.
            if (next >= (1 << codeSize) && codeSize < 12) codeSize++;
        }
        bits.write(end, codeSize);
        bits.finish();
    }

    /** Packs codes least significant bit first into data sub-blocks of at most 255 bytes. */
    private static class BlockWriter {
        private final OutputStream out;
        private final byte[] block = new byte[255];
        private int size, acc, count;

        BlockWriter(OutputStream out) {
            this.out = out;
        }

        void write(int code, int bits) throws IOException {
            // count is below 8 on entry and codes are at most 12 bits, so acc never needs more
            // than 19 bits. For example, writing 256 at 9 bits emits byte 0x00 and keeps one bit.
            acc |= code << count;
            count += bits;
            while (count >= 8) {
                put(acc & 0xff);
                acc >>>= 8;
                count -= 8;
            }
        }

        private void put(int b) throws IOException {
            block[size++] = (byte) b;
            if (size == 255) flush();
        }

        private void flush() throws IOException {
            if (size > 0) {
                out.write(size);
                out.write(block, 0, size);
                size = 0;
            }
        }

        void finish() throws IOException {
            // Pads the last partial byte with zero bits before the final sub-block and the
            // zero-length terminator.
            if (count > 0) put(acc & 0xff);
            acc = count = 0;
            flush();
            out.write(0); // block terminator
        }
    }
}
