// Stand-in for the Google Maps Android API class com.google.android.gms.maps.model.VisibleRegion (not the real
// library): the part of the map on screen, as computed by the stand-in Projection.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
