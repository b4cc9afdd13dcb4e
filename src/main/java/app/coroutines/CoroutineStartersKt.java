/*
 * Starts coroutines by intercepting a continuation and resuming it with Unit through
 * resumeCancellableWith. If starting throws, failAndRethrow resumes the completion continuation
 * with a Failure holding the throwable and then rethrows that throwable to the caller.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;

import app.core.Result;
import app.core.ResultKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.Unit;

public final class CoroutineStartersKt {
    /**
     * Reports the error to completion first and then throws e; the catch passes that throwable on
     * unchanged through rethrow, so checked types need no throws clause.
     */
    private static final void failAndRethrow(Continuation<?> completion, Throwable e) {
        try {
            Result.Companion companion = Result.companion;
            completion.resumeWith(Result.success(ResultKt.failure(e)));
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Resumes an existing continuation through its interceptor, with no cancellation callback.
     */
    public static final void startCoroutine(Continuation<? super Unit> continuation, Continuation<?> completion) {
        try {
            Continuation intercepted = kotlin.coroutines.intrinsics.IntrinsicsKt.intercepted(continuation);
            Result.Companion companion = Result.companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Result.success(Unit.INSTANCE), null);
        } catch (Throwable e) {
            failAndRethrow(completion, e);
        }
    }

    public static final <R, T> void startCoroutineCancellable(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver, Continuation<? super T> completion, Function1<? super Throwable, Unit> onCancellation) {
        try {
            // Builds a coroutine from block, receiver and completion, then wraps it with the
            // context's interceptor before resuming it.
            Continuation intercepted = kotlin.coroutines.intrinsics.IntrinsicsKt.intercepted(kotlin.coroutines.intrinsics.IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            Result.Companion companion = Result.companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Result.success(Unit.INSTANCE), onCancellation);
        } catch (Throwable e) {
            failAndRethrow(completion, e);
        }
    }

    /**
     * Bit 4 of mask sets onCancellation to null; marker is ignored.
     */
    public static void startCoroutineCancellable(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object marker) {
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineCancellable(block, receiver, completion, onCancellation);
    }

    /**
     * The unchecked cast to an erased type lets any throwable be thrown without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }
}
