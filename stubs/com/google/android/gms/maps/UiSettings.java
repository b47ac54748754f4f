// Stand-in for the Google Maps Android API class com.google.android.gms.maps.UiSettings (not the real library):
// keeps the controls and gestures the code turns on or off, for a test to read.
package com.google.android.gms.maps;

public final class UiSettings {

    private volatile boolean zoomControlsEnabled = true;
    private volatile boolean zoomGesturesEnabled = true;
    private volatile boolean scrollGesturesEnabled = true;
    private final boolean compassEnabled;
    private final boolean rotateGesturesEnabled;
    private final boolean tiltGesturesEnabled;

    UiSettings(GoogleMapOptions options) {
        this.compassEnabled = options.getCompassEnabled();
        this.rotateGesturesEnabled = options.getRotateGesturesEnabled();
        this.tiltGesturesEnabled = options.getTiltGesturesEnabled();
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }
}
