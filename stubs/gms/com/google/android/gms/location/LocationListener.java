// Stand-in for Google Play services' com.google.android.gms.location.LocationListener
// (play-services-location). The stand-in FusedLocationApi hands on to
// android.location.LocationManager and forwards each fix it gets from it to this listener.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
