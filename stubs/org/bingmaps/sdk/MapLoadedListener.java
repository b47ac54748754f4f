// Stand-in for the Bing Maps Android SDK interface org.bingmaps.sdk.MapLoadedListener (not the real SDK): told
// when the map is ready, after BingMapsView.loadMap.
package org.bingmaps.sdk;

public interface MapLoadedListener {
    void onAvailableChecked();
}
