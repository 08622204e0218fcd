/*
 * Tracks the targets of forward jumps in a bytecode buffer. resolve writes a jump's offset at once
 * when the label is placed. Otherwise it writes a -1 placeholder and records the jump's source
 * with the placeholder's position. write places the label and patches every recorded placeholder
 * in the final byte array. Flag bit 2 marks a placed label.
 */
package unnamed;

/**
 * A position in a method's code that jumps can target. Until it is placed (flag bit 2), each jump
 * to it leaves a placeholder offset that write fills in.
 */
public class StackMapFrame {
    public int flags;
    /** Position in the code, valid once flag bit 2 is set. */
    public int offset;
    /**
     * Counts ints in references, two per jump, so it is always even.
     */
    public int referenceCount;
    /** Pairs of jump instruction position and placeholder position; a negative source marks a 4-byte offset. */
    public int[] references;

    /**
     * Puts the offset from the jump at source to this label into out, or a placeholder when the
     * label is not placed yet.
     */
    public void resolve(MethodBuilder owner, ByteVector out, int source, boolean wideOffset) {
        if ((flags & 2) == 0) {
            if (wideOffset) {
                // A wide source is stored as -1 - source, so the sign tells write the width and
                // source 0 still becomes negative. Example: source 10 is stored as -11.
                addReference(-1 - source, out.length);
                out.putInt(-1);
            } else {
                addReference(source, out.length);
                out.putShort(-1);
            }
        } else if (wideOffset) {
            // A placed label gives backward jumps. Example: offset 4 and source 20 write -16.
            out.putInt(offset - source);
        } else {
            out.putShort(offset - source);
        }
    }

    /** Places this label at position and fills in the offsets of earlier jumps in data. */
    public void write(MethodBuilder owner, int position, byte[] data) {
        // Once this bit is set, later resolve calls write the real offset directly.
        flags |= 2;
        offset = position;
        int i = 0;
        while (i < referenceCount) {
            int source = references[i++];
            int reference = references[i++];
            if (source >= 0) {
                // Two bytes, high byte first.
                int jump = position - source;
                data[reference++] = (byte) (jump >>> 8);
                data[reference] = (byte) jump;
            } else {
                // Undoes the encoding: with -11 stored, jump = position - 10.
                int jump = position + source + 1;
                data[reference++] = (byte) (jump >>> 24);
                data[reference++] = (byte) (jump >>> 16);
                data[reference++] = (byte) (jump >>> 8);
                data[reference] = (byte) jump;
            }
        }
    }

    public final void addReference(int source, int reference) {
        if (references == null) {
            references = new int[6];
        }
        // Grows by six ints, three more pairs, when the array is full.
        if (referenceCount >= references.length) {
            int[] a = new int[references.length + 6];
            System.arraycopy(references, 0, a, 0, references.length);
            references = a;
        }
        references[referenceCount++] = source;
        references[referenceCount++] = reference;
    }
}
