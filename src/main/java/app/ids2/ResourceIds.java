package app.ids2;

/**
 * Holds a single resource id, assigned once when the class loads.
 */
public final class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = 2131951690;
    }
}
