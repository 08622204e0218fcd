/*
 * Stores one constant pool value with its tag and a precomputed hash. set and setInt fill a
 * reusable entry as a lookup key, and equalsEntry compares values. The copying constructor turns a
 * key into a stored entry with its pool index.
 */
package unnamed;

/**
 * One constant pool entry of a ClassBuilder, also used as a lookup key. The tag is the
 * constant pool tag (1 Utf8, 3 Integer, 7 Class, 8 String, 9 Fieldref, 10 Methodref,
 * 11 InterfaceMethodref, 12 NameAndType); next chains entries of one hash bucket.
 */
public final class ConstantEntry {
    public int index;
    public int tag;
    public int intValue;
    public String strValue1;
    public String strValue2;
    public String strValue3;
    public int hash;
    public ConstantEntry next;
    /** Argument and return sizes of a method entry, 0 until computed. */
    public int argSize;

    public ConstantEntry() {
    }

    /** Copies the key's value under the given pool index. */
    public ConstantEntry(int index, ConstantEntry key) {
        // Copies fields, not the key object, so the key can be refilled for the next lookup; next
        // stays null and argSize 0.
        this.index = index;
        tag = key.tag;
        intValue = key.intValue;
        strValue1 = key.strValue1;
        strValue2 = key.strValue2;
        strValue3 = key.strValue3;
        hash = key.hash;
    }

    public void set(int tag, String strValue1, String strValue2, String strValue3) {
        this.tag = tag;
        this.strValue1 = strValue1;
        this.strValue2 = strValue2;
        this.strValue3 = strValue3;
        switch (tag) {
            case 1:
            case 7:
            case 8:
                // The mask clears the sign bit, keeping the hash non-negative whatever hashCode
                // returns.
                hash = 0x7FFFFFFF & (tag + strValue1.hashCode());
                return;
            case 12:
                // NameAndType hashes name and descriptor only; strValue3 is unused and may be
                // null.
                hash = 0x7FFFFFFF & (tag + strValue1.hashCode() * strValue2.hashCode());
                return;
            default:
                // Every other tag hashes all three strings, so none may be null.
                hash = 0x7FFFFFFF & (tag + strValue1.hashCode() * strValue2.hashCode() * strValue3.hashCode());
        }
    }

    public void setInt(int intValue) {
        tag = 3;
        this.intValue = intValue;
        // For example, setInt(5) gives hash 8.
        hash = 0x7FFFFFFF & (tag + intValue);
    }

    /** Compares values only; the caller has already matched the tags. */
    public boolean equalsEntry(ConstantEntry other) {
        switch (tag) {
            case 1:
            case 7:
            case 8:
                return other.strValue1.equals(strValue1);
            case 3:
                return other.intValue == intValue;
            case 12:
                return other.strValue1.equals(strValue1) && other.strValue2.equals(strValue2);
            default:
                return other.strValue1.equals(strValue1) && other.strValue2.equals(strValue2)
                        && other.strValue3.equals(strValue3);
        }
    }
}
