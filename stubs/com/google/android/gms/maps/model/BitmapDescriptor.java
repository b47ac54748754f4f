// Stand-in for the Google Maps Android API class com.google.android.gms.maps.model.BitmapDescriptor (not the real
// library): a marker icon; holds the bitmap, or null for the default marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The icon bitmap; null for the default marker. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
