/*
 * Attaches one throwable to another as a suppressed exception, requires both to be non-null, and
 * skips the call when both are the same object.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

class ExceptionsKt {
    public static void addSuppressed(Throwable throwable, Throwable exception) {
        Intrinsics.checkNotNullParameter(throwable, "<this>");
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (throwable != exception) {
            kotlin.internal.PlatformImplementationsKt.IMPLEMENTATIONS.addSuppressed(throwable, exception);
        }
    }
}
