/*
 * Stand-in for Google Play services' task OnFailureListener (the real one belongs to the Play
 * services Tasks library): called with the exception of a task that failed.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
