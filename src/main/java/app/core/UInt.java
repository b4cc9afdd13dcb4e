package app.core;

public final class UInt implements Comparable<UInt> {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Returns the argument unchanged with no range check, so negative ints pass through.
     */
    public static int fromInt(int data) {
        return data;
    }

    /**
     * This copy holds no value of its own (values travel as plain ints, see fromInt), so any two
     * instances compare as equal.
     */
    public int compareTo(UInt other) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(other, "other");
        return 0;
    }
}
