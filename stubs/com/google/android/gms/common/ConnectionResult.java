/*
 * Stand-in for Google Play services' ConnectionResult (the real one comes with the Play services
 * client libraries, which only work on a device that has Google Play services): the result of a
 * connection attempt or availability check, as an error code. The codes are those the callers
 * test (PushRegistrar.checkPlayServices, GoogleApiClient), with their public values.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /** The constant's name for a code, e.g. "SERVICE_MISSING"; used by GoogleApiAvailability.getErrorString. */
    static String codeName(int code) {
        switch (code) {
            case SUCCESS: return "SUCCESS";
            case SERVICE_MISSING: return "SERVICE_MISSING";
            case SERVICE_VERSION_UPDATE_REQUIRED: return "SERVICE_VERSION_UPDATE_REQUIRED";
            case SERVICE_DISABLED: return "SERVICE_DISABLED";
            case SERVICE_INVALID: return "SERVICE_INVALID";
            default: return "UNKNOWN_ERROR_CODE(" + code + ")";
        }
    }
}
