package unnamed;

/**
 * One field of a ClassBuilder's class, without attributes. a is the next field in the owner's list.
 */
public final class jl {
    public jl a;
    public final int access;
    public final int nameIndex;
    public final int descIndex;

    public jl(ClassBuilder owner, int access, String name, String desc) {
        if (owner.firstField == null) {
            owner.firstField = this;
        } else {
            owner.lastField.a = this;
        }

        owner.lastField = this;
        this.access = access;
        nameIndex = owner.addUtf8(name);
        descIndex = owner.addUtf8(desc);
    }

    /** Size in bytes: access, name, descriptor and an attribute count of 0. */
    public int a() {
        return 8;
    }

    public void b(a8 out) {
        out.g(access & -393217).g(nameIndex).g(descIndex);
        out.g(0);
    }
}
