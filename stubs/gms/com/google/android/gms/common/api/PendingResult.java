// Stand-in for Google Play services' PendingResult (play-services-base). The stand-in location
// API that returns it hands on to android.location.LocationManager; its results are delivered to
// the callback through a Looper (see the implementation in com.google.android.gms.location).
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    /**
     * Delivers the result to the callback on the calling thread's Looper (the main Looper if the
     * thread has none), never synchronously.
     */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
