/*
 * Two syntax constants; getAllSyntaxes lists them in declaration order.
 */
package unnamed;

public enum ProtoSyntax {
    PROTO2,
    PROTO3;

    /**
     * Returns a new array on each call, so callers may change it freely.
     */
    public static ProtoSyntax[] getAllSyntaxes() {
        return new ProtoSyntax[]{PROTO2, PROTO3};
    }
}
