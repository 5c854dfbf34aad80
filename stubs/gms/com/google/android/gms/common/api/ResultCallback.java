// Stand-in for Google Play services' ResultCallback (play-services-base). The stand-in location
// API that delivers to it hands on to android.location.LocationManager.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
