/*
 * Stand-in for Google Play services' Api descriptor (the real one names an API of the Google Play
 * services app on the device): the token an app passes to GoogleApiClient.Builder.addApi, here only
 * LocationServices.API.
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
