// Stand-in for the Google Play services class com.google.android.gms.common.ConnectionResult (not the real
// library): the status codes GooglePlayServicesUtil answers. MapViewController compares with SUCCESS.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
