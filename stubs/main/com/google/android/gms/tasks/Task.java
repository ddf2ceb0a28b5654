// Stand-in for Play services' Task: a task that has already succeeded with its result.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public final class Task<T> {
    private final T result;

    public Task(T result) { this.result = result; }

    public Task<T> addOnSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
        executor.execute(() -> listener.onSuccess(result));
        return this;
    }
}
