/*
 * Computes a value once, on the first getValue call, under a lock, and caches it for every later
 * call. The volatile value field starts as UNINITIALIZED_VALUE. A fast path reads the field
 * without locking, and only threads that see the marker enter the synchronized block, where they
 * check again before running the initializer.
 */
package app.core;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

import kotlin.UNINITIALIZED_VALUE;

final class SynchronizedLazy<T> implements Lazy<T>, Serializable {
    private kotlin.jvm.functions.Function0<? extends T> initializer;
    private final Object lock;
    private volatile Object value;

    public SynchronizedLazy(kotlin.jvm.functions.Function0<? extends T> initializer, Object lock) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        // The UNINITIALIZED_VALUE marker means the value has not been computed, so a null result still counts as
        // initialized.
        this.value = UNINITIALIZED_VALUE.INSTANCE;
        Object obj = this;
        // When no lock is supplied, the instance itself serves as the monitor.
        if (lock == null) {
            lock = obj;
        }
        this.lock = lock;
    }

    /**
     * Bit 2 of mask discards lock, so the lock falls back to the instance.
     */
    public SynchronizedLazy(kotlin.jvm.functions.Function0 initializer, Object lock, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    @Override
    public boolean isInitialized() {
        return this.value != UNINITIALIZED_VALUE.INSTANCE;
    }

    @Override
    public T getValue() {
        Object _v;
        Object result = this.value;
        if (result != UNINITIALIZED_VALUE.INSTANCE) {
            return (T) result;
        }
        synchronized (this.lock) {
            _v = this.value;
            if (_v == UNINITIALIZED_VALUE.INSTANCE) {
                kotlin.jvm.functions.Function0<? extends T> it = this.initializer;
                Intrinsics.checkNotNull(it);
                _v = it.invoke();
                this.value = _v;
                // Dropped after a successful run so that whatever it captures can be released; if
                // invoke throws, value stays the marker and the next call retries.
                this.initializer = null;
            }
        }
        return (T) _v;
    }

    /**
     * Does not force the computation; a value not yet computed prints a fixed message.
     */
    public String toString() {
        if (isInitialized()) {
            return String.valueOf(getValue());
        }
        return "Lazy value not initialized yet.";
    }
}
