// Stand-in for the Google Maps Android API class com.google.android.gms.maps.MapView (not the real library): a
// plain view with no map drawing (a flat land colour) that holds the stand-in GoogleMap, which keeps what the code
// puts on it. The lifecycle calls MapViewController forwards stop the map's location updates on pause/destroy;
// the options change nothing, as no map is drawn.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap map;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        setBackgroundColor(0xFFE5E3DF);
        map = new GoogleMap(this);
    }

    public final GoogleMap getMap() {
        return map;
    }

    public final void onCreate(Bundle savedInstanceState) {
    }

    public final void onResume() {
        map.onViewResumed();
    }

    public final void onPause() {
        map.onViewPaused();
    }

    public final void onDestroy() {
        map.onViewPaused();
    }

    public final void onLowMemory() {
    }
}
