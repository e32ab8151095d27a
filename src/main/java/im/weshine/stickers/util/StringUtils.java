/*
 * String checks and hex encoding with no state; FileUtils.getFileMd5 formats its digest with
 * bytesToHex.
 */
package im.weshine.stickers.util;

/**
 * 字符串相关工具
 */
public class StringUtils {

    /**
     * Indexed by a 4-bit value from 0 to 15, so each entry is one hex digit.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * True for null, empty, or only whitespace.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Lower-case hex, two digits a byte: {0x0f, 0xa0} gives "0fa0".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns a negative byte into 0 to 255: 0xa0 is -96 as a byte and
            // becomes 160, not a negative index.
            int v = bytes[i] & 0xff;
            // The high four bits give the first digit: 160 >>> 4 is 10, the digit a, and 160 &
            // 0x0f is 0.
            out[i * 2] = HEX_DIGITS[v >>> 4];
            out[i * 2 + 1] = HEX_DIGITS[v & 0x0f];
        }
        return new String(out);
    }
}
