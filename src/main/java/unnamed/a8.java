package unnamed;

/**
 * A growable big-endian byte buffer for class file bytes: a holds the bytes, b is how many are
 * used.
 */
public class a8 {
    public byte[] a;
    public int b;

    public a8() {
        this(64);
    }

    public a8(int initialSize) {
        a = new byte[initialSize];
    }

    /** Puts two bytes. */
    public a8 b(int b1, int b2) {
        enlarge(2);
        a[b++] = (byte) b1;
        a[b++] = (byte) b2;
        return this;
    }

    /** Puts a byte and a 2-byte value. */
    public a8 c(int b1, int s) {
        enlarge(3);
        a[b++] = (byte) b1;
        a[b++] = (byte) (s >>> 8);
        a[b++] = (byte) s;
        return this;
    }

    /** Puts one byte. */
    public a8 d(int b1) {
        enlarge(1);
        a[b++] = (byte) b1;
        return this;
    }

    /** Puts len bytes of bytes from off. */
    public a8 e(byte[] bytes, int off, int len) {
        enlarge(len);
        System.arraycopy(bytes, off, a, b, len);
        b += len;
        return this;
    }

    /** Puts a 4-byte value. */
    public a8 f(int i) {
        enlarge(4);
        a[b++] = (byte) (i >>> 24);
        a[b++] = (byte) (i >>> 16);
        a[b++] = (byte) (i >>> 8);
        a[b++] = (byte) i;
        return this;
    }

    /** Puts a 2-byte value. */
    public a8 g(int s) {
        enlarge(2);
        a[b++] = (byte) (s >>> 8);
        a[b++] = (byte) s;
        return this;
    }

    /** Puts a string as its 2-byte length and its characters; only characters 1 to 127 are allowed. */
    public a8 h(String s) {
        int length = s.length();
        enlarge(2 + length);
        a[b++] = (byte) (length >>> 8);
        a[b++] = (byte) length;
        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);
            if (c < '\001' || c > '\177') {
                throw new UnsupportedOperationException();
            }
            a[b++] = (byte) c;
        }
        return this;
    }

    public final void enlarge(int size) {
        if (b + size > a.length) {
            byte[] newData = new byte[Math.max(2 * a.length, b + size)];
            System.arraycopy(a, 0, newData, 0, b);
            a = newData;
        }
    }
}
