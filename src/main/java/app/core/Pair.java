/*
 * Immutable, serializable holder of two values with value-based equality.
 */
package app.core;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair<A, B> implements Serializable {
    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public final A getFirst() {
        return this.first;
    }

    public final B getSecond() {
        return this.second;
    }

    public final A component1() {
        return this.first;
    }

    public final B component2() {
        return this.second;
    }

    /**
     * Equal when the other object is any Pair whose components match by Intrinsics.areEqual, so
     * null matches null and type arguments play no part.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair other = (Pair) o;
        if (!Intrinsics.areEqual(this.first, other.first)) {
            return false;
        }
        return Intrinsics.areEqual(this.second, other.second);
    }

    /**
     * Computed as 31 times the first hash plus the second, with nulls counting as 0; e.g. (null, x
     * with hash 5) gives 5.
     */
    public int hashCode() {
        int i;
        A a = this.first;
        int hashCode = (a == null ? 0 : a.hashCode()) * 31;
        B b = this.second;
        if (b != null) {
            i = b.hashCode();
        } else {
            i = 0;
        }
        return hashCode + i;
    }

    public String toString() {
        return "(" + ((Object) this.first) + ", " + ((Object) this.second) + ')';
    }
}
