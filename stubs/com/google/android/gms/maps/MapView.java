// Stand-in for the Google Maps Android API class com.google.android.gms.maps.MapView (not the real library): a
// plain view with no map drawing (a flat land colour) that holds the stand-in GoogleMap, which keeps what the code
// puts on it. The lifecycle calls MapViewController forwards are recorded (getLifecycleState) and stop the map's
// location updates on pause/destroy.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map;
    private volatile String lifecycleState = "new";

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        setBackgroundColor(0xFFE5E3DF);
        map = new GoogleMap(this, options == null ? new GoogleMapOptions() : options);
    }

    public final GoogleMap getMap() {
        return map;
    }

    public final void onCreate(Bundle savedInstanceState) {
        lifecycleState = "created";
    }

    public final void onResume() {
        lifecycleState = "resumed";
        map.onViewResumed();
    }

    public final void onPause() {
        lifecycleState = "paused";
        map.onViewPaused();
    }

    public final void onDestroy() {
        lifecycleState = "destroyed";
        map.onViewPaused();
    }

    public final void onLowMemory() {
    }

    /** "new", "created", "resumed", "paused" or "destroyed": the last lifecycle call forwarded. */
    public String getLifecycleState() {
        return lifecycleState;
    }
}
