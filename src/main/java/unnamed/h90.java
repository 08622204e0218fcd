package unnamed;

public enum h90 {
    PROTO2,
    PROTO3;

    h90() {
    }

    /**
     * Returns a new array on each call, so callers may change it freely.
     */
    public static h90[] getAllSyntaxes() {
        return new h90[]{PROTO2, PROTO3};
    }
}
