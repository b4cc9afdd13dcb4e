/*
 * Builds the WorkConstraintsTracker log tag once through WorkManager's Logger.tagWithPrefix and
 * exposes it through getTag.
 */
package work.constraints;

import androidx.work.Logger;

public final class ConstraintsTag {
   private static final String TAG;

    static {
        String tag = Logger.tagWithPrefix("WorkConstraintsTracker");
        TAG = tag;
    }

    public static final String getTag() {
        return TAG;
    }
}
