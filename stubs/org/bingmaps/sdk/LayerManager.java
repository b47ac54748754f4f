// Stand-in for the Bing Maps Android SDK class org.bingmaps.sdk.LayerManager (not the real SDK): the layers added
// to a BingMapsView.
package org.bingmaps.sdk;

import java.util.ArrayList;
import java.util.List;

public class LayerManager {

    private final List<EntityLayer> layers = new ArrayList<EntityLayer>();

    LayerManager() {
    }

    public synchronized void addLayer(EntityLayer layer) {
        layers.add(layer);
    }

    /** The layer with this name, or null. */
    public synchronized EntityLayer getLayerByName(String layerName) {
        for (EntityLayer layer : layers) {
            if (layer.getLayerName().equals(layerName)) {
                return layer;
            }
        }
        return null;
    }
}
