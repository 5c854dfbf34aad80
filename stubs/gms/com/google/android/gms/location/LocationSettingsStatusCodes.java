// Stand-in for Google Play services' LocationSettingsStatusCodes (play-services-location): the
// codes the stand-in SettingsApi (handing on to android.location.LocationManager) answers with.
// The values are those of the public API.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8;

    private LocationSettingsStatusCodes() {
    }
}
