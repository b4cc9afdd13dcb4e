/*
 * Stores up to ten integer settings indexed by id, with a bitmask recording which ids hold a
 * value. Typed getters read fixed ids and fall back to a default when the bit is clear. Merge
 * copies only the values present in another instance and overwrites the local ones.
 */
package http2;

public final class Settings2 {
    // Bit i of set marks values[i] as present.
    private int set;
    /**
     * Slots 0 to 9; a slot's value means nothing unless its bit in set is on.
     */
    private final int[] values;

    public Settings2() {
        values = new int[10];
    }

    public final int size() {
        return Integer.bitCount(set);
    }

    /**
     * An id outside 0..9 is silently ignored; this is returned in every case so calls can chain.
     * Example: set(4, 100) turns on bit 16 and stores 100 in values[4].
     */
    public final Settings2 set(int id, int value) {
        if (id >= 0) {
            if (id < this.values.length) {
                this.set = 1 << id | this.set;
                this.values[id] = value;
            }
        }
        return this;
    }

    public final boolean isSet(int id) {
        return ((1 << id) & this.set) != 0;
    }

    /**
     * Reads the slot without checking its bit, so an unset id in range gives 0 and an id outside
     * 0..9 throws ArrayIndexOutOfBoundsException.
     */
    public final int get(int id) {
        return this.values[id];
    }

    public final int getHeaderTableSize() {
        // Mask 2 is id 1; -1 marks it as absent.
        return (this.set & 2) != 0 ? this.values[1] : -1;
    }

    public final int getInitialWindowSize() {
        // Mask 128 is id 7; 65535 is returned when it is absent.
        return (this.set & 128) != 0 ? this.values[7] : 65535;
    }

    public final int getMaxConcurrentStreams() {
        // Mask 16 is id 4; with no value the limit is Integer.MAX_VALUE.
        return (this.set & 16) != 0 ? this.values[4] : Integer.MAX_VALUE;
    }

    public final int getMaxFrameSize(int defaultValue) {
        // Mask 32 is id 5; the caller supplies the fallback.
        return (this.set & 32) != 0 ? this.values[5] : defaultValue;
    }

    public final void merge(Settings2 other) {
        // Ids not set in other keep their current values here.
        for (int i = 0; i < 10; i++) {
            if (other.isSet(i)) {
                set(i, other.get(i));
            }
        }
    }

    /**
     * Holds a SettingsCompanion, not a Settings2, so it carries no setting values.
     */
    public static final SettingsCompanion DEFAULT = new SettingsCompanion(null);

    public static final class SettingsCompanion {

        private SettingsCompanion() {}

        public SettingsCompanion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }

}
