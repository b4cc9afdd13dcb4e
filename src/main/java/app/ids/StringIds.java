/*
 * Holds one compile-time int constant named stringId.
 */
package app.ids;

public final class StringIds {
    public static final int stringId = 2132018367;

}
