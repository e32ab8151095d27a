/*
 * Pairs an encoded GifImage with its frame index, so frames encoded out of order can be sorted
 * back into sequence, and it can also hold a byte buffer with the frame's output.
 */
package im.weshine.stickers.gif.encoder;

import im.weshine.stickers.module.gif.core.GifImage;

import java.io.ByteArrayOutputStream;

/**
 * GIF Frame增加了FRAME索引，方便GifEncoder进行编码
 */
public class GifFrame implements Comparable {
    private GifImage image;
    private int index;
    private ByteArrayOutputStream output;

    @Override
    public int compareTo(Object o) {
        return compareIndex((GifFrame) o);
    }

    GifFrame(GifImage image, int index) {
        this.image = image;
        this.index = index;
    }

    public int compareIndex(GifFrame gifFrame) {
        // Sorts in ascending index order; for example, index 2 compared with index 5 gives -3.
        return index - gifFrame.index;
    }

    public GifImage getImage() {
        return image;
    }

    public ByteArrayOutputStream getOutput() {
        return output;
    }

    public void setOutput(ByteArrayOutputStream output) {
        this.output = output;
    }
}
