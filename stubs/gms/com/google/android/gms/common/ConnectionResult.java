// Stand-in for Google Play services' ConnectionResult (play-services-base). The stand-in
// GoogleApiClient hands location work on to android.location.LocationManager and always connects,
// so a ConnectionResult is only ever a type in the callers' onConnectionFailed signatures.
package com.google.android.gms.common;

public final class ConnectionResult {
    /** The public API value: connection succeeded. */
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
