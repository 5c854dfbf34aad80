// Stand-in for Google Play services' FusedLocationProviderApi (play-services-location). Instead
// of the Play services app's fused provider it hands on to android.location.LocationManager of the
// GoogleApiClient's Context: it requests updates from the providers the priority calls for
// (high accuracy: GPS and network; balanced/low power: network; no power: passive) and forwards
// every Location they report to the gms LocationListener on the requesting thread's Looper
// (the main Looper if that thread has none).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {
    private static final int STATUS_SUCCESS = 0;

    // gms listener -> its LocationManager registrations (one per provider)
    private final Map<LocationListener, List<Forwarder>> registrations =
            new IdentityHashMap<LocationListener, List<Forwarder>>();

    FusedLocationProviderApi() {
    }

    /**
     * Requests updates for listener, replacing any earlier request for the same listener.
     * Every fix is forwarded (no throttling by the request's intervals).
     *
     * @throws IllegalStateException if the client is not connected
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        LocationManager lm = locationManager(client);
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        List<String> present = lm.getAllProviders();
        List<Forwarder> forwarders = new ArrayList<Forwarder>();
        for (String provider : providersFor(request.getPriority())) {
            if (present.contains(provider)) {
                forwarders.add(new Forwarder(provider, client, lm, listener));
            }
        }
        synchronized (registrations) {
            removeRegistrations(listener);
            registrations.put(listener, forwarders);
        }
        for (Forwarder f : forwarders) {
            lm.requestLocationUpdates(f.provider, 0L, 0f, f, looper);
        }
        return new ReadyResult<Status>(new Status(STATUS_SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        synchronized (registrations) {
            removeRegistrations(listener);
        }
        return new ReadyResult<Status>(new Status(STATUS_SUCCESS));
    }

    private void removeRegistrations(LocationListener listener) {
        List<Forwarder> old = registrations.remove(listener);
        if (old != null) {
            for (Forwarder f : old) {
                f.stop();
            }
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static String[] providersFor(int priority) {
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
            case LocationRequest.PRIORITY_NO_POWER:
                return new String[] {LocationManager.PASSIVE_PROVIDER};
            default:
                return new String[] {LocationManager.NETWORK_PROVIDER};
        }
    }

    /** One LocationManager registration that hands its fixes on to the gms listener. */
    private final class Forwarder implements android.location.LocationListener {
        final String provider;
        private final GoogleApiClient client;
        private final LocationManager lm;
        private final LocationListener target;
        private volatile boolean stopped;

        Forwarder(String provider, GoogleApiClient client, LocationManager lm, LocationListener target) {
            this.provider = provider;
            this.client = client;
            this.lm = lm;
            this.target = target;
        }

        void stop() {
            stopped = true;
            lm.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (stopped) {
                return;
            }
            if (!client.isConnected()) {
                // The client was disconnected: its requests end, as with the real client.
                synchronized (registrations) {
                    List<Forwarder> list = registrations.get(target);
                    if (list != null && list.contains(this)) {
                        removeRegistrations(target);
                    }
                }
                stop();
                return;
            }
            target.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
