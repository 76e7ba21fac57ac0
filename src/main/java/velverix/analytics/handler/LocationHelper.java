/*
 * Obtains the device position from Google Play services' fused location provider and turns it into
 * a small JSON object for analytics. startLocationUpdates connects a new GoogleApiClient; once it
 * connects, it asks for a single fix, and the static listener stores that fix and unregisters
 * itself. getLocationJson reads the shared static fields, falling back to the client's last known
 * location and then to an older fix no more than 30 minutes old. All state is static, so every
 * caller in the process shares one client and one pair of cached locations.
 */
package velverix.analytics.handler;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;

import app.device.DeviceUtils;

/**
 * This class provides location
 * from Google's API Client
 */
class LocationHelper
{
    /**
     * The single shared client; startLocationUpdates replaces it on each call, and the listener
     * and getLocationJson always act on whichever client is stored at that moment.
     */
    private static GoogleApiClient apiClient;
    /**
     * lastLocation holds the fix for the current update cycle and is cleared on each start;
     * recentLocation keeps the last fix that was received or reported and outlives that reset as
     * the fallback.
     */
    private static Location lastLocation, recentLocation;

    /**
     * Starts one location cycle; the result arrives later through locationListener, not as a
     * return value.
     */
    static void startLocationUpdates(Context context)
    {
        try
        {
            // Cleared before the permission check, so even a call that returns early makes
            // getLocationJson ask the client again or use the fallback instead of reusing an old
            // fix.
            lastLocation = null;

            // Either coarse or fine permission is enough; with neither, no client is built and any
            // earlier client stays as it was.
            if (!(DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    || DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)))
                return;


            // Each call builds and connects a new client and replaces the stored one, which is
            // disconnected first.
            if (apiClient != null)
                apiClient.disconnect();
            apiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
                    {
                        // The lint warning is suppressed because permission was checked in
                        // startLocationUpdates before this client was built.
                        @SuppressLint("MissingPermission")
                        @Override
                        public void onConnected(@Nullable Bundle bundle)
                        {

                            // A 1 ms interval with setNumUpdates(1) asks for one fix as soon as
                            // possible; the listener also unregisters itself after the first fix.
                            LocationRequest locationRequest = new LocationRequest();
                            locationRequest.setInterval(1);
                            locationRequest.setFastestInterval(1);
                            locationRequest.setNumUpdates(1);
                            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                            try
                            {
                                // Reads the static apiClient and locationListener, so the request
                                // goes to whichever client is stored when the connection
                                // completes.
                                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
                            }
                            catch (IllegalStateException ise)
                            {

                            }
                            catch (Exception ex)
                            {

                            }
                        }

                        @Override
                        public void onConnectionSuspended(int i)
                        {
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
                    {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
                        {

                        }
                    })
                    .addApi(LocationServices.API)
                    .build();

            // connect() is asynchronous: onConnected runs later, so right after this call
            // isConnected() is false and getLocationJson can only use the fallback.
            apiClient.connect();
        }
        catch (IllegalStateException e)
        {
        }
        catch (Exception ex)
        {
        }
    }


    @SuppressLint("MissingPermission")
    static JSONObject getLocationJson(Context context)
    {
        JSONObject location = new JSONObject();
        try
        {
            // Without location permission the result is an empty JSON object, not null, so callers
            // can always add it to a payload.
            if (!(DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    || DeviceUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)))
                return location;

            try
            {
                // A fix already received from the listener takes priority; only when there is none
                // is the connected client asked for its last known location, which may itself be
                // null.
                if (lastLocation == null)
                {
                    if (apiClient != null && apiClient.isConnected())
                    {
                        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                    }
                }
            }
            catch (IllegalStateException ise)
            {

            }
            catch (Exception ex)
            {

            }

            if (lastLocation != null)
            {
                location.put("Lat", lastLocation.getLatitude());
                location.put("Lng", lastLocation.getLongitude());
                location.put("Alt", lastLocation.getAltitude());
                location.put("Spd", lastLocation.getSpeed());
                // Whatever is reported here becomes the fallback for later calls made while no new
                // fix is available.
                recentLocation = lastLocation;
            }
            else
            {
                /*
                    fall back to the previous location if it is less than 30 minutes old
                 */
                if (recentLocation != null)
                {
                    // getTime() is the fix time in epoch milliseconds; 1800000 ms is 30 minutes. A
                    // fix taken at 10:00 is still used at 10:29, but at 10:31 the method returns
                    // an empty object.
                    if (System.currentTimeMillis() - recentLocation.getTime() < 1800000)
                    {
                        location.put("Lat", recentLocation.getLatitude());
                        location.put("Lng", recentLocation.getLongitude());
                        location.put("Alt", recentLocation.getAltitude());
                        location.put("Spd", recentLocation.getSpeed());
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        return location;
    }

    private static com.google.android.gms.location.LocationListener locationListener = new com.google.android.gms.location.LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            lastLocation = location;
            // Also the fallback: the next startLocationUpdates clears lastLocation before
            // getLocationJson runs, and its new client is not connected yet.
            recentLocation = location;

            try
            {
                // Detaches the listener from the current client after the first fix, so no further
                // updates reach the shared fields until the next startLocationUpdates.
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
            }
            catch (IllegalStateException ise)
            {

            }
            catch (Exception ex)
            {

            }
        }
    };
}
