// Stand-in for the Bing Maps Android SDK class org.bingmaps.sdk.EntityLayer (not the real SDK): a named list of
// pushpins. updateLayer() is where the SDK redraws the layer on the map page; the stand-in keeps the pins shown
// at the last update (getShownPushpins). Safe from any thread, as
// MapViewController fills the "pins" layer from a background task.
package org.bingmaps.sdk;

import java.util.ArrayList;
import java.util.List;

public class EntityLayer {

    private final String layerName;
    private final List<Pushpin> pushpins = new ArrayList<Pushpin>();
    private List<Pushpin> shownPushpins = new ArrayList<Pushpin>();
    private BingMapsView bingMapsView;

    public EntityLayer(String layerName) {
        this.layerName = layerName;
    }

    public String getLayerName() {
        return layerName;
    }

    public synchronized void setBingMapsView(BingMapsView bingMapsView) {
        this.bingMapsView = bingMapsView;
    }

    public synchronized void add(Pushpin pushpin) {
        pushpins.add(pushpin);
    }

    public synchronized void clear() {
        pushpins.clear();
    }

    public synchronized void updateLayer() {
        shownPushpins = new ArrayList<Pushpin>(pushpins);
    }

    /** The pins as of the last updateLayer(). */
    public synchronized List<Pushpin> getShownPushpins() {
        return new ArrayList<Pushpin>(shownPushpins);
    }
}
