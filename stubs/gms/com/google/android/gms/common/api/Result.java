// Stand-in for Google Play services' Result (play-services-base): what a PendingResult delivers.
// The stand-in location API behind it hands on to android.location.LocationManager.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
