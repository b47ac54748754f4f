// Stand-in for the Google Maps Android API class com.google.android.gms.maps.GoogleMapOptions (not the real
// library): the settings a MapView is made with. The stand-in draws no map, so they are accepted and change nothing.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        return this;
    }
}
