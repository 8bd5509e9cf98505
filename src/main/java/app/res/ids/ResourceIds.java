package app.res.ids;

public final class ResourceIds {
    /** Resource identifier of the entry point value. */
    public static final int valueId;

    static {
        // Assigned in a static block, so the value is not a compile-time constant and is not
        // inlined into callers.
        valueId = 2131296825;
    }
}
