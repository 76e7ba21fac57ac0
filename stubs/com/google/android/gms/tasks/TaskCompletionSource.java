/*
 * Stand-in for Google Play services' TaskCompletionSource (the real one belongs to the Play
 * services Tasks library): the producer side of a Task; the Firebase stand-ins complete their
 * tasks through it.
 */
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {

    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }

    public void setException(Exception e) {
        if (e == null) {
            throw new NullPointerException("Exception must not be null");
        }
        task.complete(null, e);
    }
}
