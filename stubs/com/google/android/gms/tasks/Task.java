/*
 * Stand-in for Google Play services' Task (the real one belongs to the Play services Tasks library
 * and carries the answers of Google Play services and Firebase): the result of an operation that
 * completes once, with a value or an exception. It is completed through TaskCompletionSource.
 *
 * Listeners are called synchronously, not posted to the main thread as the real Task does: a
 * listener added to a completed task runs at once on the adding thread, one added before
 * completion runs on the completing thread. FcmTokenHelper needs this: it adds its listener on
 * PushRegistrar's background thread, which sleeps one second and then reads the token, while the
 * main Looper (paused under Robolectric) may not run in between.
 */
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        synchronized (this) {
            if (!complete) {
                successListeners.add(listener);
                return this;
            }
        }
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        synchronized (this) {
            if (!complete) {
                failureListeners.add(listener);
                return this;
            }
        }
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }

    void complete(TResult value, Exception error) {
        List<OnSuccessListener<? super TResult>> onSuccess;
        List<OnFailureListener> onFailure;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            result = value;
            exception = error;
            onSuccess = new ArrayList<>(successListeners);
            onFailure = new ArrayList<>(failureListeners);
            successListeners.clear();
            failureListeners.clear();
        }
        if (error == null) {
            for (OnSuccessListener<? super TResult> listener : onSuccess) {
                listener.onSuccess(value);
            }
        } else {
            for (OnFailureListener listener : onFailure) {
                listener.onFailure(error);
            }
        }
    }
}
