// Stand-in for the Bing Maps Android SDK class org.bingmaps.sdk.BingMapsView (not the real SDK). A WebView (the
// code sets its WebViewClient and adds views to it) that loads no map page and draws no map: it accepts the page
// text and keeps the centre, zoom, map style and layers the code sets. After loadMap the
// MapLoadedListener's onAvailableChecked is called once on the main thread (also when the listener is set
// later), as the SDK does once the page reports the map ready. clickInfobox(index) is the user's tap on the
// link in a pin's info box: the page's "minevel-act://<index>" navigation, handed to the code's WebViewClient.
package org.bingmaps.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BingMapsView extends WebView {

    private final LayerManager layerManager = new LayerManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WebViewClient client;
    private MapLoadedListener mapLoadedListener;
    private boolean loaded = false;
    private boolean loadedReported = false;

    private String mapStyle = "Microsoft.Maps.MapTypeId.road";
    private Coordinate center = new Coordinate(0, 0);
    private int zoomLevel = 1;

    public BingMapsView(Context context) {
        super(context);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        this.client = client;
    }

    /** The HTML page the map would run in. */
    public void setMapViewContents(String contents) {
    }

    /** Starts the map with a key, an optional centre and a zoom; the map is ready at once. */
    public void loadMap(String bingMapsKey, Coordinate center, int zoomLevel) {
        synchronized (this) {
            if (center != null) {
                this.center = center;
            }
            this.zoomLevel = zoomLevel;
            loaded = true;
        }
        reportLoaded();
    }

    public void setMapLoadedListener(MapLoadedListener listener) {
        synchronized (this) {
            mapLoadedListener = listener;
        }
        reportLoaded();
    }

    public LayerManager getLayerManager() {
        return layerManager;
    }

    public synchronized void setMapStyle(String mapStyle) {
        this.mapStyle = mapStyle;
    }

    public synchronized String getMapStyle() {
        return mapStyle;
    }

    public synchronized void setCenterAndZoom(Coordinate center, int zoomLevel) {
        this.center = center;
        this.zoomLevel = zoomLevel;
    }

    public synchronized Coordinate getCenter() {
        return new Coordinate(center.Latitude, center.Longitude);
    }

    public synchronized int getZoomLevel() {
        return zoomLevel;
    }

    /** The user's tap on the link in the info box of the pin at this index of the "pins" layer. */
    public boolean clickInfobox(int index) {
        return client != null && client.shouldOverrideUrlLoading(this, "minevel-act://" + index);
    }

    private void reportLoaded() {
        final MapLoadedListener listener;
        synchronized (this) {
            if (!loaded || mapLoadedListener == null || loadedReported) {
                return;
            }
            loadedReported = true;
            listener = mapLoadedListener;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAvailableChecked();
            }
        });
    }
}
