package app.core;

import java.io.Serializable;

import jb.k_2;

import app.core.t_2;

final class SynchronizedLazy<T> implements Lazy<T>, Serializable {
    private ib.a_2<? extends T> initializer;
    private final Object lock;
    private volatile Object value;

    public SynchronizedLazy(ib.a_2<? extends T> initializer, Object lock) {
        k_2.f(initializer, "initializer");
        this.initializer = initializer;
        // The t_2.a marker means the value has not been computed, so a null result still counts as
        // initialized.
        this.value = t_2.a;
        Object obj = this;
        if (lock == null) {
            lock = obj;
        }
        this.lock = lock;
    }

    public SynchronizedLazy(ib.a_2 initializer, Object lock, int mask, jb.g_2 marker) {
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    @Override
    public boolean isInitialized() {
        return this.value != t_2.a;
    }

    @Override
    public T getValue() {
        Object _v;
        // Reading the volatile field skips locking once the value has been set.
        Object result = this.value;
        if (result != t_2.a) {
            return (T) result;
        }
        synchronized (this.lock) {
            _v = this.value;
            // Re-checking under the lock means concurrent callers run the initializer only once.
            if (_v == t_2.a) {
                ib.a_2<? extends T> it = this.initializer;
                k_2.c(it);
                // If the initializer throws, value stays unset and a later call retries.
                _v = it.a();
                this.value = _v;
                // Dropping the initializer releases whatever it captured, since it is never needed
                // again.
                this.initializer = null;
            }
        }
        return (T) _v;
    }

    public String toString() {
        if (isInitialized()) {
            return String.valueOf(getValue());
        }
        return "Lazy value not initialized yet.";
    }
}
