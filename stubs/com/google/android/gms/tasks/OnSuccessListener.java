/*
 * Stand-in for Google Play services' task OnSuccessListener (the real one belongs to the Play
 * services Tasks library): called with the result of a task that succeeded.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
