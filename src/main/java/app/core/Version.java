/*
 * A three-part version number whose components must each lie in 0..255 and are packed into one int
 * that drives comparison, equality and hashing. DEFAULT_VERSION takes its parts from
 * kotlin.KotlinVersion.CURRENT.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class Version implements Comparable<Version> {
    public static final Companion companion = new Companion(null);
    public static final Version DEFAULT_VERSION = new Version(kotlin.KotlinVersion.CURRENT.getMajor(), kotlin.KotlinVersion.CURRENT.getMinor(), kotlin.KotlinVersion.CURRENT.getPatch());
    private final int major;
    private final int minor;
    private final int patch;
    private final int packed;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.packed = packComponents(major, minor, patch);
    }

    /**
     * Packs as major<<16 + minor<<8 + patch, e.g. 1.9.22 gives 65536 + 2304 + 22 = 67862; any part
     * outside 0..255 throws IllegalArgumentException, which the constructor passes on to its
     * caller.
     */
    private final int packComponents(int major, int minor, int patch) {
        boolean valid = new kotlin.ranges.IntRange(0, 255).contains(major) && new kotlin.ranges.IntRange(0, 255).contains(minor) && new kotlin.ranges.IntRange(0, 255).contains(patch);
        if (!(!valid)) {
            return (major << 16) + (minor << 8) + patch;
        }
        String str = "Version components are out of range: " + major + "." + minor + "." + patch;
        throw new IllegalArgumentException(str.toString());
    }

    public int compareTo(Version other) {
        Intrinsics.checkNotNullParameter(other, "other");
        // Packed values stay below 2^24, so the subtraction cannot overflow, and it orders
        // versions by major, then minor, then patch.
        return this.packed - other.packed;
    }

    public boolean equals(Object o) {
        boolean z;
        if (this == o) {
            return true;
        }
        Version other = o instanceof Version ? (Version) o : null;
        if (other == null) {
            return false;
        }
        // Packing is one-to-one within the allowed range, so equal packed ints mean equal
        // components.
        if (this.packed == other.packed) {
            z = true;
        } else {
            z = false;
        }
        return z;
    }

    public int hashCode() {
        return this.packed;
    }

    public String toString() {
        return this.major + "." + this.minor + "." + this.patch;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
