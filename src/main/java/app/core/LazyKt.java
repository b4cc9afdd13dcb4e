/*
 * Creates a SynchronizedLazy that locks on itself, because mask 2 drops the lock argument.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

class LazyKt {
    public static <T> Lazy<T> lazy(kotlin.jvm.functions.Function0<? extends T> initializer) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        return new SynchronizedLazy<>(initializer, null, 2, null);
    }
}
