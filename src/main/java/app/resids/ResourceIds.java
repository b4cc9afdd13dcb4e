/*
 * Holds one integer resource id constant, resId, for other code to reference.
 */
package app.resids;

public final class ResourceIds {
   public static final int resId = 2131165288;
}
