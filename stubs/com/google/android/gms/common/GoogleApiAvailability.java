/*
 * Stand-in for Google Play services' GoogleApiAvailability (the real one asks the Google Play
 * services app on the device, which does not exist here): tells whether Play services are usable.
 * The answer comes from the public static setting `availability`, SUCCESS by default so that push
 * registration and location run; an app or test sets it to an error code (e.g.
 * ConnectionResult.SERVICE_MISSING) to see how the SDK reacts.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    /** What isGooglePlayServicesAvailable answers; a ConnectionResult code. */
    public static volatile int availability = ConnectionResult.SUCCESS;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }

    /** True for the errors the user can fix: install, update, enable or reinstall Play services. */
    public boolean isUserResolvableError(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
                return true;
            default:
                return false;
        }
    }

    /** The code's constant name, e.g. "SERVICE_MISSING". */
    public String getErrorString(int errorCode) {
        return ConnectionResult.codeName(errorCode);
    }
}
