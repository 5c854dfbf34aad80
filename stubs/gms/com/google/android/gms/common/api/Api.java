// Stand-in for Google Play services' Api (play-services-base): only a name handed to
// GoogleApiClient.Builder.addApi. The location work behind it is handed on to
// android.location.LocationManager (see com.google.android.gms.location.LocationServices).
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Api{" + name + "}";
    }
}
