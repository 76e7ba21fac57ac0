/*
 * Stand-in for Google Play services' location LocationListener (the real one receives fixes from
 * the fused location provider of the Google Play services app): called with each new fix.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
