/*
 * Stand-in for Google Play services' fused location provider API (the real one gets fixes from the
 * Google Play services app on the device): hands on to the framework's
 * android.location.LocationManager of the client's context.
 * - requestLocationUpdates picks the first enabled provider of network, gps, passive (the
 *   balanced priority's order), registers with the request's interval on the calling thread's
 *   Looper (the main Looper if it has none), forwards each fix to the caller's listener and stops
 *   by itself after the request's number of updates. With no enabled provider no fix comes, as
 *   with the real provider.
 * - getLastLocation answers the newest last known fix of the enabled providers, or null.
 * Both throw IllegalStateException when the client is not connected, and LocationManager's
 * SecurityException when the app lacks location permission.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, Forwarder> forwarders = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        if (request == null || listener == null) {
            throw new NullPointerException("request and listener must not be null");
        }
        LocationManager manager = managerOf(client);
        removeLocationUpdates(client, listener);

        String provider = bestProvider(manager);
        if (provider == null) {
            return;
        }
        Forwarder forwarder = new Forwarder(manager, listener, request.getNumUpdates());
        synchronized (forwarders) {
            forwarders.put(listener, forwarder);
        }
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        try {
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, forwarder, looper);
        } catch (RuntimeException e) {
            forget(listener, forwarder);
            throw e;
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder;
        synchronized (forwarders) {
            forwarder = forwarders.remove(listener);
        }
        if (forwarder != null) {
            forwarder.stop();
        }
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = managerOf(client);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    private static LocationManager managerOf(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            throw new IllegalStateException("no LocationManager in this context");
        }
        return manager;
    }

    private static String bestProvider(LocationManager manager) {
        String[] order = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        List<String> all = manager.getAllProviders();
        for (String provider : order) {
            if (all.contains(provider) && manager.isProviderEnabled(provider)) {
                return provider;
            }
        }
        return null;
    }

    private void forget(LocationListener listener, Forwarder forwarder) {
        synchronized (forwarders) {
            if (forwarders.get(listener) == forwarder) {
                forwarders.remove(listener);
            }
        }
    }

    /** Passes framework fixes on to the caller's listener and unregisters after the last one. */
    private final class Forwarder implements android.location.LocationListener {
        final LocationManager manager;
        private final LocationListener listener;
        private final int numUpdates;
        private int delivered;
        private boolean stopped;

        Forwarder(LocationManager manager, LocationListener listener, int numUpdates) {
            this.manager = manager;
            this.listener = listener;
            this.numUpdates = numUpdates;
        }

        void stop() {
            synchronized (this) {
                stopped = true;
            }
            manager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            boolean last;
            synchronized (this) {
                if (stopped) {
                    return;
                }
                delivered++;
                last = delivered >= numUpdates;
                stopped = last;
            }
            if (last) {
                manager.removeUpdates(this);
                forget(listener, this);
            }
            listener.onLocationChanged(location);
        }
    }
}
