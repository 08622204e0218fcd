/*
 * Appends values big-endian to a byte array that enlarge grows on demand. Each put reserves room
 * first, writes at length, advances it and returns the vector, so calls chain. Readers use data
 * only up to length; bytes past it are spare capacity.
 */
package unnamed;

/**
 * A growable big-endian byte buffer for class file bytes: data holds the bytes, length is how
 * many are used.
 */
public class ByteVector {
    public byte[] data;
    public int length;

    public ByteVector() {
        this(64);
    }

    public ByteVector(int initialSize) {
        data = new byte[initialSize];
    }

    /** Puts two bytes. */
    public ByteVector put11(int b1, int b2) {
        enlarge(2);
        // Only the low eight bits of each int are kept.
        data[length++] = (byte) b1;
        data[length++] = (byte) b2;
        return this;
    }

    /** Puts a byte and a 2-byte value. */
    public ByteVector put12(int b1, int s) {
        enlarge(3);
        data[length++] = (byte) b1;
        // High byte first: put12(0xB6, 0x0102) appends B6 01 02.
        data[length++] = (byte) (s >>> 8);
        data[length++] = (byte) s;
        return this;
    }

    /** Puts one byte. */
    public ByteVector putByte(int b1) {
        enlarge(1);
        data[length++] = (byte) b1;
        return this;
    }

    /** Puts len bytes of bytes from off. */
    public ByteVector putByteArray(byte[] bytes, int off, int len) {
        enlarge(len);
        System.arraycopy(bytes, off, data, length, len);
        length += len;
        return this;
    }

    /** Puts a 4-byte value. */
    public ByteVector putInt(int i) {
        enlarge(4);
        data[length++] = (byte) (i >>> 24);
        data[length++] = (byte) (i >>> 16);
        data[length++] = (byte) (i >>> 8);
        data[length++] = (byte) i;
        return this;
    }

    /** Puts a 2-byte value. */
    public ByteVector putShort(int s) {
        enlarge(2);
        data[length++] = (byte) (s >>> 8);
        data[length++] = (byte) s;
        return this;
    }

    /** Puts a string as its 2-byte length and its characters; only characters 1 to 127 are allowed. */
    public ByteVector putUTF8(String s) {
        int charLength = s.length();
        // Room for the 2-byte length plus one byte per character, which is exact because only
        // characters 1 to 127 are accepted.
        enlarge(2 + charLength);
        data[length++] = (byte) (charLength >>> 8);
        data[length++] = (byte) charLength;
        for (int i = 0; i < charLength; ++i) {
            char c = s.charAt(i);
            if (c < '\001' || c > '\177') {
                throw new UnsupportedOperationException();
            }
            data[length++] = (byte) c;
        }
        return this;
    }

    public final void enlarge(int size) {
        if (length + size > data.length) {
            // Grows to double the size or to the exact need, whichever is larger: with 64 bytes
            // and length 63, putInt needs 67 and gets 128.
            byte[] newData = new byte[Math.max(2 * data.length, length + size)];
            System.arraycopy(data, 0, newData, 0, length);
            data = newData;
        }
    }
}
