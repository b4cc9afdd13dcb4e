package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

/**
 * Stand-in for Firebase Storage's StorageTask: a transfer that runs on the main looper and can be cancelled
 * before it runs. It is a Task (listeners chain and return this task) backed by a real TaskCompletionSource.
 */
public abstract class StorageTask<R> extends Task<R> {
    interface Work<R> {
        R run() throws Exception;
    }

    private final CancellationTokenSource cancel = new CancellationTokenSource();
    private final TaskCompletionSource<R> source = new TaskCompletionSource<>(cancel.getToken());
    private final Task<R> task = source.getTask();
    private volatile boolean cancelled;

    StorageTask(final Work<R> work) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cancelled) return;
            try {
                source.trySetResult(work.run());
            } catch (Exception e) {
                source.trySetException(e);
            }
        });
    }

    /** Stops the transfer if it has not run yet; its canceled listeners are then called. */
    public boolean cancel() {
        if (task.isComplete() || cancelled) return false;
        cancelled = true;
        cancel.cancel();
        return true;
    }

    @Override
    public Task<R> addOnSuccessListener(OnSuccessListener<? super R> l) {
        task.addOnSuccessListener(l);
        return this;
    }

    @Override
    public Task<R> addOnSuccessListener(Activity a, OnSuccessListener<? super R> l) {
        task.addOnSuccessListener(a, l);
        return this;
    }

    @Override
    public Task<R> addOnSuccessListener(Executor e, OnSuccessListener<? super R> l) {
        task.addOnSuccessListener(e, l);
        return this;
    }

    @Override
    public Task<R> addOnFailureListener(OnFailureListener l) {
        task.addOnFailureListener(l);
        return this;
    }

    @Override
    public Task<R> addOnFailureListener(Activity a, OnFailureListener l) {
        task.addOnFailureListener(a, l);
        return this;
    }

    @Override
    public Task<R> addOnFailureListener(Executor e, OnFailureListener l) {
        task.addOnFailureListener(e, l);
        return this;
    }

    @Override
    public Task<R> addOnCanceledListener(OnCanceledListener l) {
        task.addOnCanceledListener(l);
        return this;
    }

    @Override
    public Task<R> addOnCompleteListener(OnCompleteListener<R> l) {
        task.addOnCompleteListener(l);
        return this;
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public R getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> R getResult(Class<X> type) throws X {
        return task.getResult(type);
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }
}
