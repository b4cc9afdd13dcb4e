package app.core;

import jb.k_2;

class ExceptionsKt {
    public static void addSuppressed(Throwable throwable, Throwable exception) {
        k_2.f(throwable, "<this>");
        k_2.f(exception, "exception");
        // Identity is checked, not equals, so a throwable is never recorded as suppressed by
        // itself.
        if (throwable != exception) {
            db.b_2.a.a(throwable, exception);
        }
    }
}
