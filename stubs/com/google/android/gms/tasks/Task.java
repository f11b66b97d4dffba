// Stand-in for Google Play services' Task: one that has already finished,
// with a result or an exception.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception);
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }
}
