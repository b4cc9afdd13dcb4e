package app.core;

public final class UInt implements Comparable<UInt> {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(jb.g_2 marker) {
            this();
        }
    }

    /**
     * Returns the argument unchanged with no range check, so negative ints pass through.
     */
    public static int fromInt(int data) {
        return data;
    }
}
