// Stand-in for Google Play services' LocationServices (play-services-location). Its
// FusedLocationApi and SettingsApi hand on to android.location.LocationManager of the
// GoogleApiClient's Context instead of talking to the Play services app.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
