// Stand-in for the Google Maps Android API class com.google.android.gms.maps.Projection (not the real library):
// the part of the world the camera shows, worked out as the library's map does: the world is 256 * 2^zoom dp
// wide (Web Mercator) and the view is the MapView's size (the screen size until it is laid out).
package com.google.android.gms.maps;

import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final VisibleRegion visibleRegion;

    Projection(CameraPosition camera, View view) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        float density = metrics.density > 0 ? metrics.density : 1f;
        double widthDp = (view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels) / density;
        double heightDp = (view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels) / density;
        double worldDp = 256.0 * Math.pow(2.0, camera.zoom);

        double west;
        double east;
        double lngSpan = widthDp / worldDp * 360.0;
        if (lngSpan >= 360.0) {
            west = -180.0;
            east = 179.999999;
        } else {
            west = new LatLng(0, camera.target.longitude - lngSpan / 2.0).longitude;
            east = new LatLng(0, camera.target.longitude + lngSpan / 2.0).longitude;
        }

        double y = mercatorY(camera.target.latitude);
        double halfHeight = heightDp / worldDp / 2.0;
        double north = latitudeFromY(Math.max(0.0, y - halfHeight));
        double south = latitudeFromY(Math.min(1.0, y + halfHeight));
        if (y - halfHeight <= 0.0) {
            north = 90.0;
        }
        if (y + halfHeight >= 1.0) {
            south = -90.0;
        }

        visibleRegion = new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }

    /** 0 at the top (north) of the world, 1 at the bottom. */
    private static double mercatorY(double latitude) {
        double clamped = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(clamped));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitudeFromY(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
