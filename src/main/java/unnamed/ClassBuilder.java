/*
 * Assembles a Java class file in memory. Every constant pool entry goes through an add method,
 * which first looks it up in a chained hash table. A new entry has its bytes appended to data and
 * gets the next index; an existing one is reused, so equal constants share one index. init records
 * the class header, MethodBuilder instances link themselves onto the method list, and toByteArray
 * then sizes and writes the header, pool, interfaces, fields and methods in one pass.
 */
package unnamed;

public class ClassBuilder {
    public int version;
    public int access;
    public int nameIndex;
    public String name;
    public int superNameIndex;
    public int interfaceCount;
    public int[] interfaces;
    /**
     * Next pool index to hand out. It starts at 1 because pool indices begin at 1, and toByteArray
     * writes it as the pool count.
     */
    public int symbolCount = 1;
    public final ByteVector data = new ByteVector();
    public FieldWriter firstField;
    public FieldWriter lastField;
    public MethodBuilder firstMethod;
    public MethodBuilder lastMethod;
    /**
     * Three reusable lookup keys, so that a nested add never overwrites its caller's key. For
     * example, addFieldRef holds bufKey while addClassSymbol and addNameAndType fill strKey and
     * addUtf8 fills intKey. The outer key is therefore intact when its own entry is built from it.
     */
    public final ConstantEntry intKey;
    public final ConstantEntry strKey;
    public final ConstantEntry bufKey;
    public ConstantEntry[] symbolTable;
    public int threshold;

    public ClassBuilder() {
        this(0);
    }

    public ClassBuilder(int i) {
        symbolTable = new ConstantEntry[256];
        // Rehashing begins once symbolCount passes three quarters of the bucket count: 256 buckets
        // give a threshold of 192.
        threshold = (int)((double)symbolTable.length * 0.75D);
        intKey = new ConstantEntry();
        strKey = new ConstantEntry();
        bufKey = new ConstantEntry();
    }

    public final ConstantEntry findSymbol(ConstantEntry key) {
        // A chain entry matches only if its tag and equalsEntry both agree; null means the
        // constant is not in the pool yet.
        ConstantEntry result = symbolTable[key.hash % symbolTable.length];

        while (result != null && (result.tag != key.tag || !key.equalsEntry(result))) {
            result = result.next;
        }

        return result;
    }

    public ConstantEntry addClassSymbol(String type) {
        strKey.set(7, type, null, null);
        ConstantEntry symbol = findSymbol(strKey);
        if (symbol == null) {
            // addUtf8 runs before the class entry takes its index. On a fresh builder the name
            // therefore gets index 1 and the class entry index 2.
            data.put12(7, addUtf8(type));
            symbol = new ConstantEntry(symbolCount++, strKey);
            insertSymbol(symbol);
        }

        return symbol;
    }

    public ConstantEntry addConstant(Object value) {
        ConstantEntry result;
        if (value instanceof Integer) {
            int intValue = (int) value;
            intKey.setInt(intValue);
            result = findSymbol(intKey);
            if (result == null) {
                data.putByte(3).putInt(intValue);
                result = new ConstantEntry(symbolCount++, intKey);
                insertSymbol(result);
            }

            return result;
        } else if (value instanceof String) {
            return addStringSymbol((String) value);
        } else if (!(value instanceof ConstantType)) {
            // Anything that is not an Integer, String or ConstantType is rejected here, null
            // included.
            throw new IllegalArgumentException("value " + value);
        } else {
            ConstantType type = (ConstantType) value;
            String name;
            if (type.sort == 10) {
                name = type.getInternalName();
            } else {
                name = type.getDescriptor();
            }

            return addClassSymbol(name);
        }
    }

    public ConstantEntry addFieldRef(String cls, String name, String type) {
        bufKey.set(9, cls, name, type);
        ConstantEntry result = findSymbol(bufKey);
        if (result == null) {
            // The class and name-and-type entries are created first, so a newly added reference
            // always gets a higher index than both.
            int classIndex = addClassSymbol(cls).index;
            int nameTypeIndex = addNameAndType(name, type).index;
            data.put12(9, classIndex).putShort(nameTypeIndex);
            result = new ConstantEntry(symbolCount++, bufKey);
            insertSymbol(result);
        }

        return result;
    }

    public ConstantEntry addMethodRef(String cls, String name, String type, boolean isInterface) {
        int tag;
        if (isInterface) {
            tag = 11;
        } else {
            tag = 10;
        }

        bufKey.set(tag, cls, name, type);
        ConstantEntry result = findSymbol(bufKey);
        if (result == null) {
            int classIndex = addClassSymbol(cls).index;
            int nameTypeIndex = addNameAndType(name, type).index;
            data.put12(tag, classIndex).putShort(nameTypeIndex);
            result = new ConstantEntry(symbolCount++, bufKey);
            insertSymbol(result);
        }

        return result;
    }

    public ConstantEntry addNameAndType(String name, String type) {
        strKey.set(12, name, type, null);
        ConstantEntry result = findSymbol(strKey);
        if (result == null) {
            int nameUtf8 = addUtf8(name);
            int typeUtf8 = addUtf8(type);
            data.put12(12, nameUtf8).putShort(typeUtf8);
            result = new ConstantEntry(symbolCount++, strKey);
            insertSymbol(result);
        }

        return result;
    }

    public final ConstantEntry addStringSymbol(String value) {
        strKey.set(8, value, null, null);
        ConstantEntry symbol = findSymbol(strKey);
        if (symbol == null) {
            data.put12(8, addUtf8(value));
            symbol = new ConstantEntry(symbolCount++, strKey);
            insertSymbol(symbol);
        }

        return symbol;
    }

    public int addUtf8(String value) {
        intKey.set(1, value, null, null);
        ConstantEntry symbol = findSymbol(intKey);
        if (symbol == null) {
            data.putByte(1).putUTF8(value);
            symbol = new ConstantEntry(symbolCount++, intKey);
            insertSymbol(symbol);
        }

        return symbol.index;
    }

    public final void insertSymbol(ConstantEntry entry) {
        // Growth doubles the table and adds one, for example from 256 to 513 buckets, and raises
        // the threshold to 384. Each entry is moved by prepending it to its new chain, which can
        // change the order within a bucket.
        if (symbolCount > threshold) {
            int length = symbolTable.length;
            int newLength = length * 2 + 1;
            ConstantEntry[] newTable = new ConstantEntry[newLength];

            // rehash every chain into the larger table
            for (int bucket = length - 1; bucket >= 0; --bucket) {
                ConstantEntry following;
                for (ConstantEntry current = symbolTable[bucket]; current != null; current = following) {
                    int index = current.hash % newLength;
                    following = current.next;
                    current.next = newTable[index];
                    newTable[index] = current;
                }
            }

            symbolTable = newTable;
            threshold = (int)((double)newLength * 0.75D);
        }

        int hash = entry.hash;
        ConstantEntry[] table = symbolTable;
        int index = hash % table.length;
        entry.next = table[index];
        table[index] = entry;
    }

    public byte[] toByteArray() {
        // 24 is the total of the fixed-width items written below: two ints and eight shorts. Each
        // interface index adds two more bytes.
        int size = interfaceCount * 2 + 24;
        int fieldCount = 0;
        for (FieldWriter field = firstField; field != null; field = field.next) {
            ++fieldCount;
            size += field.getSize();
        }

        int methodCount = 0;
        // Method sizes must be computed before data.length is read, because computeSize may still
        // add entries to data.
        for (MethodBuilder method = firstMethod; method != null; method = method.next) {
            ++methodCount;
            size += method.computeSize();
        }

        ByteVector out = new ByteVector(size + data.length);
        out.putInt(-889275714).putInt(version);
        // symbolCount is one more than the number of entries because indexing starts at 1.
        out.putShort(symbolCount).putByteArray(data.data, 0, data.length);
        out.putShort(access & -393217).putShort(nameIndex).putShort(superNameIndex);
        out.putShort(interfaceCount);

        for (int i = 0; i < interfaceCount; ++i) {
            out.putShort(interfaces[i]);
        }

        out.putShort(fieldCount);

        for (FieldWriter field = firstField; field != null; field = field.next) {
            field.put(out);
        }

        out.putShort(methodCount);

        for (MethodBuilder method = firstMethod; method != null; method = method.next) {
            method.putMethod(out);
        }

        // No class-level attributes are written.
        out.putShort(0);
        return out.data;
    }

    /**
     * A null superName leaves index 0. A null or empty interfaces array leaves interfaceCount at 0
     * and the array null, and toByteArray copes because its loop then runs zero times.
     */
    public void init(int version, int access, String name, String superName, String[] interfaces) {
        this.version = version;
        this.access = access;
        nameIndex = this.addClassSymbol(name).index;
        this.name = name;
        int superIndex = 0;
        int interIndex = 0;
        if (superName != null) {
            superIndex = this.addClassSymbol(superName).index;
        }

        superNameIndex = superIndex;
        if (interfaces != null && interfaces.length > 0) {
            interfaceCount = interfaces.length;
            this.interfaces = new int[this.interfaceCount];
            while (interIndex < this.interfaceCount) {
                this.interfaces[interIndex] = this.addClassSymbol(interfaces[interIndex]).index;
                ++interIndex;
            }

        }
    }

}
