/*
 * Each new FieldWriter appends itself to its owner's singly linked field list. It stores its name
 * and descriptor as indexes returned by the owner's addUtf8. put later writes it as four shorts.
 */
package unnamed;

/**
 * One field of a ClassBuilder's class, without attributes. next is the next field in the owner's
 * list.
 */
public final class FieldWriter {
    public FieldWriter next;
    public final int access;
    public final int nameIndex;
    public final int descIndex;

    public FieldWriter(ClassBuilder owner, int access, String name, String desc) {
        // The first field becomes the head, and later ones link after the current tail, so the
        // list keeps creation order.
        if (owner.firstField == null) {
            owner.firstField = this;
        } else {
            owner.lastField.next = this;
        }

        owner.lastField = this;
        this.access = access;
        nameIndex = owner.addUtf8(name);
        descIndex = owner.addUtf8(desc);
    }

    /** Size in bytes: access, name, descriptor and an attribute count of 0. */
    public int getSize() {
        return 8;
    }

    public void put(ByteVector out) {
        out.putShort(access & -393217).putShort(nameIndex).putShort(descIndex);
        // The attribute count is always zero, which keeps the written size at the 8 bytes getSize
        // reports.
        out.putShort(0);
    }
}
