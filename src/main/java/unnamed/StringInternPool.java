/*
 * A fixed-size, direct-mapped cache of interned strings. The caller passes a precomputed hash, the
 * slot is hash & mask, and each slot keeps the first string stored there. A hit returns the cached
 * instance. A collision returns a fresh copy and leaves the slot alone unless replace is set. The
 * constructor seeds "$ref" and fastjson's default type key.
 */
package unnamed;

import com.alibaba.fastjson.JSON;

/**
 * Helper class for reusing common strings.
 */
public class StringInternPool {

    public final String[] table;
    public final int mask;

    public StringInternPool(int tableSize) {
        // Acts as a modulus only when tableSize is a power of two: 512 gives mask 511, and a hash
        // of -1 maps to slot 511.
        mask = tableSize - 1;
        table = new String[tableSize];
        findInterned("$ref", 0, 4, "$ref".hashCode());
        findInterned(JSON.DEFAULT_TYPE_KEY, 0, JSON.DEFAULT_TYPE_KEY.length(), JSON.DEFAULT_TYPE_KEY.hashCode());
    }

    public static String substring(String buff, int offset, int length) {
        char[] chars = new char[length];
        buff.getChars(offset, length + offset, chars, 0);
        return new String(chars);
    }

    /**
     * hash must equal String.hashCode of the slice, since hits are checked against str.hashCode().
     */
    public String findInterned(final String value, int off, final int len, final int hash) {
        return internString(value, off, len, hash, false);
    }

    public String internString(final String value, int off, final int len, final int hash, boolean replace) {
        final int index = hash & mask;
        final String str = table[index];
        if (str != null) {
            // intern failed
            if (hash != str.hashCode() || len != str.length() || !value.startsWith(str, off)) {
                String substring = substring(value, off, len);
                if (replace) {
                    table[index] = substring;
                }
                return substring;
            } else {
                // intern success
                return str;
            }
        }
        String substring;
        // Copies only when a slice is requested; a whole string is interned as it is.
        if (len != value.length())
            substring = substring(value, off, len);
        else
            substring = value;
        substring = substring.intern();
        table[index] = substring;
        return substring;
    }

    public String internChars(char[] chars, int off, int len, int hash) {
        final int index = hash & mask;
        final String str = table[index];
        if (str != null) {
            boolean fail = (hash != str.hashCode()) || (len != str.length());
            if (!fail) {
                for (int i = 0; i < len; ++i)
                    if (chars[off + i] != str.charAt(i)) {
                        fail = true;
                        break;
                    }
            }
            if (fail) {
                // On a collision the characters are copied into a new string that is not interned.
                return new String(chars, off, len);
            } else {
                return str;
            }
        }
        final String string = new String(chars, off, len).intern();
        table[index] = string;
        return string;
    }

}
