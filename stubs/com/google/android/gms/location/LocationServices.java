/*
 * Stand-in for Google Play services' LocationServices entry point (the real one reaches the fused
 * location provider of the Google Play services app): the API token for GoogleApiClient and the
 * FusedLocationApi, which here hands on to the framework's LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
