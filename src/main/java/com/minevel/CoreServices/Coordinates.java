package com.minevel.CoreServices;

/**
 * A location fix from LocationService. (0, 0) stands for "no location found".
 */
public class Coordinates {

    private final double latitude;
    private final double longitude;

    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * No location.
     */
    public Coordinates() {
        this(0, 0);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * True when no location was found.
     */
    public boolean emptyCoordinates() {
        return latitude == 0 && longitude == 0;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
