/*
 * Stand-in for Google Play services' LocationRequest (the real one is read by the fused location
 * provider of the Google Play services app): what kind of fixes to deliver and how often.
 * FusedLocationProviderApi picks a framework provider for the balanced priority, the one its
 * caller sets, maps the interval to LocationManager's minimum time, and stops after numUpdates
 * fixes. The fastest interval is not used.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private static final long DEFAULT_INTERVAL = 60 * 60 * 1000L;

    private long interval = DEFAULT_INTERVAL;
    private int numUpdates = Integer.MAX_VALUE;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public int getNumUpdates() {
        return numUpdates;
    }
}
