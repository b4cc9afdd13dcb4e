/*
 * Static helpers that resolve a resource id either to a ColorStateList through ContextCompat or to
 * a Drawable through the shared instance returned by appcompat's ResourceManagerInternal.get().
 */
package compat.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;

public final class ResourceHelper {

    public static ColorStateList getColorStateList(Context context, int resId) {
        return androidx.core.content.ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }
}
