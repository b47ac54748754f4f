// Stand-in for the Bing Maps Android SDK class org.bingmaps.sdk.Pushpin (not the real SDK): a pin kept by an
// EntityLayer, with its place, icon options and the JSON data MapViewController gives it for the map page.
package org.bingmaps.sdk;

public class Pushpin {

    private final Coordinate location;
    private final PushpinOptions options;
    private final String data;

    public Pushpin(Coordinate location, PushpinOptions options) {
        this(location, options, null);
    }

    public Pushpin(Coordinate location, PushpinOptions options, String data) {
        this.location = location;
        this.options = options;
        this.data = data;
    }

    public Coordinate getLocation() {
        return location;
    }

    public PushpinOptions getOptions() {
        return options;
    }

    /** The JSON text given with the pin, or null. */
    public String getData() {
        return data;
    }
}
