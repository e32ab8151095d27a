/*
 * Loads the whole stream into memory, then walks the blocks in order. A graphic control extension
 * stores delay, disposal and transparent index for the next image. Each image is LZW-decoded,
 * drawn onto one full-size canvas, turned into a bitmap, and then disposed. Frames and delays sit
 * in parallel lists that each read call starts afresh.
 */
package im.weshine.stickers.share.gif;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 读取 GIF 的全部帧和每帧的延时
 * Reads every frame of a GIF (87a/89a) into full-size bitmaps, with each frame's delay in ms.
 */
public class GifDecoder {
    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;

    private byte[] data;
    private int pos;
    private int width, height;
    private int[] globalTable;
    private int bgIndex;
    /**
     * These are set by the graphic control extension and reset after each image, so an image
     * without one has no delay, no disposal and no transparency.
     */
    private int delay, dispose, transIndex = -1;
    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();

    public int read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        data = buffer.toByteArray();
        pos = 0;
        frames.clear();
        delays.clear();
        try {
            return decode();
        } catch (RuntimeException e) { // truncated or malformed data
            return STATUS_FORMAT_ERROR;
        }
    }

    private int decode() {
        // 13 bytes is the 6-byte signature plus the 7-byte screen descriptor. The version after
        // GIF is not checked.
        if (data.length < 13 || !new String(data, 0, 3).equals("GIF")) {
            return STATUS_FORMAT_ERROR;
        }
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = next();
        bgIndex = next();
        next(); // aspect ratio
        if ((packed & 0x80) != 0) {
            globalTable = readColorTable(2 << (packed & 7));
        }
        // The canvas starts as all 0, fully transparent, and carries each frame's result into the
        // next.
        int[] canvas = new int[width * height];
        while (pos < data.length) {
            int code = next();
            if (code == 0x2c) {
                readImage(canvas);
            } else if (code == 0x21) {
                if (next() == 0xf9) {
                    next(); // block size
                    int flags = next();
                    dispose = (flags >> 2) & 7;
                    delay = readShort() * 10;
                    int index = next();
                    transIndex = (flags & 1) != 0 ? index : -1;
                    next(); // terminator
                } else {
                    skipBlocks();
                }
            } else {
                break; // trailer (0x3b) or unknown
            }
        }
        return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
    }

    private void readImage(int[] canvas) {
        int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
        int packed = next();
        boolean interlaced = (packed & 0x40) != 0;
        // A local table replaces the global one for this image only. With neither, no pixel is
        // drawn.
        int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalTable;
        byte[] indices = decodeLzw(iw * ih);
        // Disposal 3 needs the canvas as it was before this image, so it is copied before drawing.
        int[] saved = dispose == 3 ? canvas.clone() : null;
        int row = 0, pass = 0, step = interlaced ? 8 : 1;
        for (int i = 0; i < ih; i++) {
            int line = i;
            if (interlaced) {
                // Interlaced rows come in four passes: every 8th row from 0, every 8th from 4,
                // every 4th from 2, and every 2nd from 1. For 10 rows that gives 0, 8, 4, 2, 6, 1,
                // 3, 5, 7, 9.
                while (row >= ih && pass < 3) { // a short image may skip a pass
                    pass++;
                    row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                    step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
                }
                line = row;
                row += step;
            }
            int y = iy + line;
            // Rows and columns beyond the screen are skipped, so an image larger than the screen
            // is clipped.
            if (y >= height) continue;
            for (int x = 0; x < iw && ix + x < width; x++) {
                int index = indices[i * iw + x] & 0xff;
                // Transparent and out-of-table indices leave the canvas pixel from earlier frames
                // showing.
                if (index != transIndex && table != null && index < table.length) {
                    canvas[y * width + ix + x] = table[index];
                }
            }
        }
        frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
        delays.add(delay);
        // Disposal 2 clears only this image's rectangle to transparent, and disposal 3 puts the
        // saved canvas back. Other values keep the drawing for the next frame.
        if (dispose == 2) {
            for (int y = iy; y < Math.min(height, iy + ih); y++) {
                Arrays.fill(canvas, y * width + ix, y * width + Math.min(width, ix + iw), 0);
            }
        } else if (saved != null) {
            System.arraycopy(saved, 0, canvas, 0, canvas.length);
        }
        delay = 0;
        dispose = 0;
        transIndex = -1;
    }

    /**
     * Joins the data sub-blocks first, then reads codes bit by bit, low bit first. A short stream
     * leaves the remaining pixels at index 0.
     */
    private byte[] decodeLzw(int pixelCount) {
        int minCodeSize = next();
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        int size;
        while ((size = next()) > 0) {
            blocks.write(data, pos, size);
            pos += size;
        }
        byte[] in = blocks.toByteArray();
        byte[] outPixels = new byte[pixelCount];
        int clear = 1 << minCodeSize, end = clear + 1;
        int[] prefix = new int[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        int codeSize = minCodeSize + 1, avail = end + 1, old = -1, first = 0;
        int bitPos = 0, count = 0;
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        while (count < pixelCount && bitPos + codeSize <= in.length * 8) {
            int code = 0;
            for (int b = 0; b < codeSize; b++, bitPos++) {
                code |= ((in[bitPos >> 3] >> (bitPos & 7)) & 1) << b;
            }
            if (code == clear) {
                codeSize = minCodeSize + 1;
                avail = end + 1;
                old = -1;
                continue;
            }
            if (code == end) break;
            if (old < 0) {
                outPixels[count++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int top = 0, cur = code;
            // A code not yet in the table can only be the previous string plus its own first byte.
            // So that byte is pushed and the previous string is decoded.
            if (code >= avail) {
                stack[top++] = (byte) first;
                cur = old;
            }
            while (cur >= clear) {
                stack[top++] = suffix[cur];
                cur = prefix[cur];
            }
            first = suffix[cur] & 0xff;
            stack[top++] = (byte) first;
            // The new entry is the previous string plus this string's first byte. The width grows
            // when the next free code reaches the current limit, up to 12 bits, and the table
            // stops growing at 4096.
            if (avail < 4096) {
                prefix[avail] = old;
                suffix[avail] = (byte) first;
                avail++;
                if (avail == (1 << codeSize) && codeSize < 12) codeSize++;
            }
            while (top > 0 && count < pixelCount) {
                outPixels[count++] = stack[--top];
            }
            old = code;
        }
        return outPixels;
    }

    private int[] readColorTable(int entries) {
        int[] table = new int[entries];
        for (int i = 0; i < entries; i++) {
            table[i] = 0xff000000 | (next() << 16) | (next() << 8) | next();
        }
        return table;
    }

    private void skipBlocks() {
        int size;
        while ((size = next()) > 0) {
            pos += size;
        }
    }

    private int next() {
        return data[pos++] & 0xff;
    }

    private int readShort() {
        return next() | (next() << 8);
    }

    public int getFrameCount() {
        return frames.size();
    }

    public Bitmap getFrame(int n) {
        return n >= 0 && n < frames.size() ? frames.get(n) : null;
    }

    public int getFrameDelay(int n) {
        return n >= 0 && n < delays.size() ? delays.get(n) : -1;
    }

    public Bitmap getBitmap() {
        return getFrame(0);
    }
}
