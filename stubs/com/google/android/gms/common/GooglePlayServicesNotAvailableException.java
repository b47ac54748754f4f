// Stand-in for the Google Play services class com.google.android.gms.common.GooglePlayServicesNotAvailableException
// (not the real library): thrown by the stand-in MapsInitializer when GooglePlayServicesUtil does not answer
// SUCCESS. A checked exception, as MapViewController catches it.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    private static final long serialVersionUID = 1L;

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
        this.errorCode = errorCode;
    }
}
