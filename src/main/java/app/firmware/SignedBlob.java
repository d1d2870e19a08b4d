/*
 * Wraps a byte array as a FirmwareFile, keeps fixed byte tables, and offers a static test of
 * whether a byte array begins with a given prefix.
 */
package app.firmware;

public class SignedBlob extends FirmwareFile {
    // Значения ключей заменены заглушками
    public static final byte[][] keyTable = new byte[6][16];

    static public final byte[] headerBytes = { 0, -104, 0, 32, -91, 4, 0, 32, -83, 4, 0, 32, -59, 4, 0, 32 };
    static public final byte[] tailBytes = { -96, -128, 8, 0, -117, 7 };
    static public final byte[] ackBytes = {42, 18, -96, 2};

    /**
     * Compares the prefix byte by byte from index 0. A prefix longer than the array gives false,
     * an empty prefix gives true, and a null argument throws IllegalArgumentException. For example
     * {1,2,3} starts with {1,2} but not with {2}.
     */
    public static boolean startsWith(byte[] array, byte[] prefix) {
        if (array == null) {
            throw new IllegalArgumentException("first must not be null");
        } else if (prefix == null) {
            throw new IllegalArgumentException("second must not be null");
        } else {
            // Both offsets are fixed at 0, so only the start of the array is ever checked.
            int toffset = 0;
            int ooffset = 0;
            int len = prefix.length;
            if (len + toffset > array.length) {
                return false;
            } else {
                for(int i = 0; i < prefix.length; ++i) {
                    if (array[toffset + i] != prefix[ooffset + i]) {
                        return false;
                    }
                }

                return true;
            }
        }
    }

    public SignedBlob(byte[] data) {
        super(data);
    }
}
