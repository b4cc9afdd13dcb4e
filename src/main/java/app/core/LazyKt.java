package app.core;

import jb.k_2;

class LazyKt {
    public static <T> Lazy<T> lazy(ib.a_2<? extends T> initializer) {
        k_2.f(initializer, "initializer");
        // Mask 2 drops the lock argument, so the instance synchronizes on itself.
        return new SynchronizedLazy<>(initializer, null, 2, null);
    }
}
