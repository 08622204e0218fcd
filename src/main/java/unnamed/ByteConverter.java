/*
 * Packs pairs of bytes into 16-bit little-endian short values.
 */
package unnamed;

public class ByteConverter {

    public static short[] toShortArray(byte[] bytes) {
        // Integer division drops an odd final byte: five bytes give two shorts.
        short[] shorts = new short[bytes.length / 2];
        for (int i = 0; i < shorts.length; i++) {
            int low = bytes[i * 2] & 0xff;
            int high = bytes[i * 2 + 1] & 0xff;

            // Bytes 0x34, 0x12 become 0x1234; masking with 0xff keeps sign extension out.
            shorts[i] = (short) ((high << 8) | low);
        }
        return shorts;
    }

    public static void clearBytes(byte[] bytes) {
    }
}
