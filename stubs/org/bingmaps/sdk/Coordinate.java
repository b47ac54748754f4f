// Stand-in for the Bing Maps Android SDK class org.bingmaps.sdk.Coordinate (not the real SDK): a latitude and
// longitude, read by MapViewController through the public fields.
package org.bingmaps.sdk;

public class Coordinate {

    public double Latitude;
    public double Longitude;

    public Coordinate(double latitude, double longitude) {
        this.Latitude = latitude;
        this.Longitude = longitude;
    }

    @Override
    public String toString() {
        return Latitude + "," + Longitude;
    }
}
