/*
 * Builds failure values for Result and turns them back into thrown exceptions.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class ResultKt {
    /**
     * The unchecked cast to an erased type parameter lets any throwable, checked ones included, be
     * thrown without a throws clause; the RuntimeException return type lets callers write throw
     * rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }

    public static final Object failure(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        return new Result.Failure(exception);
    }

    /**
     * Returns normally unless obj is a Failure; in that case its exception is thrown, caught and
     * rethrown unchanged.
     */
    public static final void throwOnFailure(Object obj) {
        try {
            if (obj instanceof Result.Failure) {
                throw ((Result.Failure) obj).exception;
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
}
