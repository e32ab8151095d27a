/*
 * Writes one frame's image descriptor and 256-entry local colour table. writeShort supplies the
 * little-endian 16-bit fields that the encoder also uses.
 */
package im.weshine.stickers.module.gif.core;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 一帧图像的描述：图像描述符和局部调色板
 * A frame's image: its image descriptor and local colour table, written ahead of its pixel data.
 */
public class GifImage {
    private final int width;
    private final int height;
    private final byte[] palette;
    private final int transparentIndex;

    public GifImage(int width, int height, byte[] palette, int transparentIndex) {
        this.width = width;
        this.height = height;
        this.palette = palette;
        this.transparentIndex = transparentIndex;
    }

    public int getTransparentIndex() {
        return transparentIndex;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(0x2c); // image separator
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, width);
        writeShort(out, height);
        // A size field of 7 means 2^(7+1) = 256 entries, so exactly 768 palette bytes follow.
        out.write(0x80 | 7); // local colour table of 256 entries, not interlaced
        // A longer palette is cut to 768 bytes and a shorter one is padded with zeros, keeping the
        // table at its declared size.
        out.write(palette, 0, Math.min(palette.length, 768));
        for (int i = palette.length; i < 768; i++) {
            out.write(0);
        }
    }

    static void writeShort(OutputStream out, int value) throws IOException {
        // Low byte first, so 300 is written as 0x2c then 0x01.
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }
}
