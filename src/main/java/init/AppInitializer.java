package init;

import android.content.Context;

/**
 * The start-up hook MainApp calls before anything else runs. Every store in the tree opens itself
 * on first use, so there is nothing to prepare here.
 */
public final class AppInitializer {
    private AppInitializer() {
    }

    public static void initialize(Context context) {
    }
}
