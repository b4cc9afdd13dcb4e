package app.coroutines;

import bb.d_2;

import app.core.Result;
import app.core.ResultKt;

import ib.l_2;
import ib.p_2;

import kotlinx.coroutines.internal.g_2;

import app.core.v_2;

public final class CoroutineStartersKt {
    /**
     * Reports the error to completion and then rethrows it, so the caller sees it as well.
     */
    private static final void failAndRethrow(d_2<?> completion, Throwable e) {
        try {
            Result.Companion companion = Result.companion;
            // ResultKt.failure yields a Failure and Result.success passes it through unchanged, so
            // completion resumes with a failure.
            completion.resumeWith(Result.success(ResultKt.failure(e)));
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public static final void startCoroutine(d_2<? super v_2> continuation, d_2<?> completion) {
        try {
            d_2 intercepted = cb.b_2.b(continuation);
            Result.Companion companion = Result.companion;
            g_2.c(intercepted, Result.success(v_2.a), null, 2, null);
        } catch (Throwable e) {
            failAndRethrow(completion, e);
        }
    }

    public static final <R, T> void startCoroutineCancellable(p_2<? super R, ? super d_2<? super T>, ? extends Object> block, R receiver, d_2<? super T> completion, l_2<? super Throwable, v_2> onCancellation) {
        try {
            d_2 intercepted = cb.b_2.b(cb.b_2.a(block, receiver, completion));
            Result.Companion companion = Result.companion;
            g_2.b(intercepted, Result.success(v_2.a), onCancellation);
        } catch (Throwable e) {
            failAndRethrow(completion, e);
        }
    }

    /**
     * Mask bit 4 means onCancellation was omitted, so it defaults to null.
     */
    public static void startCoroutineCancellable(p_2 block, Object receiver, d_2 completion, l_2 onCancellation, int mask, Object marker) {
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineCancellable(block, receiver, completion, onCancellation);
    }

    /**
     * Rethrows any throwable, checked or unchecked, without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }
}
