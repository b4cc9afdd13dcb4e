package app.ui;

import android.view.View;
import android.view.ViewGroup;

/** Finds the first view of a type in a view tree (dialogs built in code have no ids). */
final class Views {
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
