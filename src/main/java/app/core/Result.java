/*
 * Holds an outcome as a single Object: a success is the raw value itself, and a failure is a
 * Failure wrapping the throwable. The static helpers take that raw object directly, while an
 * instance made by box adds equals, hashCode and toString over it.
 */
package app.core;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Result<T> implements Serializable {
    public static final Companion companion = new Companion(null);
    private final Object value;

    private Result(Object obj) {
        this.value = obj;
    }

    /**
     * Wraps an already encoded value; unboxValue returns it unchanged.
     */
    public static final Result box(Object obj) {
        return new Result<>(obj);
    }

    @Override
    public String toString() {
        return toStringImpl(this.value);
    }

    public int hashCode() {
        return hashCodeImpl(this.value);
    }

    public boolean equals(Object obj) {
        return equalsImpl(this.value, obj);
    }

    public final Object unboxValue() {
        return this.value;
    }

    /**
     * True only when other is a Result whose stored value equals obj by Intrinsics.areEqual, so
     * comparing against the raw value itself gives false.
     */
    public static boolean equalsImpl(Object obj, Object other) {
        if (!(other instanceof Result) || !Intrinsics.areEqual(obj, ((Result) other).unboxValue())) {
            return false;
        }
        return true;
    }

    public static final boolean isFailure(Object obj) {
        return obj instanceof Failure;
    }

    /**
     * Any object that is not a Failure, null included, counts as a success.
     */
    public static final boolean isSuccess(Object obj) {
        return !(obj instanceof Failure);
    }

    /**
     * Returns the wrapped throwable for a Failure, otherwise null.
     */
    public static final Throwable exceptionOrNull(Object value) {
        if (value instanceof Failure) {
            return ((Failure) value).exception;
        }
        return null;
    }

    public static int hashCodeImpl(Object obj) {
        return obj == null ? 0 : obj.hashCode();
    }

    /**
     * Failures print as Failure(exception); anything else prints as Success(value).
     */
    public static String toStringImpl(Object obj) {
        String text;
        if (obj instanceof Failure) {
            text = obj.toString();
        } else {
            text = "Success(" + obj + ')';
        }
        return text;
    }

    /**
     * A success needs no wrapper, so the value is returned as it is.
     */
    public static <T> Object success(Object value) {
        return value;
    }

    /**
     * Marks the failure case; it equals another Failure that holds an equal exception.
     */
    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable exception) {
            Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }

        @Override
        public boolean equals(Object other) {
            return (other instanceof Failure) && Intrinsics.areEqual(this.exception, ((Failure) other).exception);
        }

        @Override
        public int hashCode() {
            return this.exception.hashCode();
        }

        @Override
        public String toString() {
            return "Failure(" + this.exception + ')';
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
