// Stand-in for Google Play services' SettingsApi (play-services-location). Instead of asking the
// Play services app, it reads the providers' state from android.location.LocationManager:
// SUCCESS when the providers the requests need are enabled, RESOLUTION_REQUIRED (with a Status
// that opens Settings.ACTION_LOCATION_SOURCE_SETTINGS for a result) when one is disabled, and
// SETTINGS_CHANGE_UNAVAILABLE when the device has no such provider at all.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> present = lm.getAllProviders();
        int code = LocationSettingsStatusCodes.SUCCESS;
        for (LocationRequest r : request.getLocationRequests()) {
            int needed = codeFor(r.getPriority(), lm, present);
            if (needed == LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE) {
                code = needed;
                break;
            }
            if (needed == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                code = needed;
            }
        }
        Status status;
        if (code == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
            status = new Status(code, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            status = new Status(code);
        }
        return new ReadyResult<LocationSettingsResult>(new LocationSettingsResult(status));
    }

    /** High accuracy needs GPS; balanced/low power need GPS or network; no-power needs nothing. */
    private static int codeFor(int priority, LocationManager lm, List<String> present) {
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return state(lm, present, LocationManager.GPS_PROVIDER);
            case LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY:
            case LocationRequest.PRIORITY_LOW_POWER: {
                int network = state(lm, present, LocationManager.NETWORK_PROVIDER);
                int gps = state(lm, present, LocationManager.GPS_PROVIDER);
                return Math.min(network, gps); // SUCCESS (0) if either is enabled
            }
            default:
                return LocationSettingsStatusCodes.SUCCESS;
        }
    }

    private static int state(LocationManager lm, List<String> present, String provider) {
        if (!present.contains(provider)) {
            return LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
        }
        return lm.isProviderEnabled(provider)
                ? LocationSettingsStatusCodes.SUCCESS
                : LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
    }
}
