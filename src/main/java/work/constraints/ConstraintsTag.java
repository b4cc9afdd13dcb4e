package work.constraints;

import logging.Logger;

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
