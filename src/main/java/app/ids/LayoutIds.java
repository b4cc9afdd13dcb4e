/*
 * Holds one compile-time int constant named layoutId.
 */
package app.ids;

public final class LayoutIds {
    public static final int layoutId = 2130968920;

}
