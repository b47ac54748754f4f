// Stand-in for the Google Maps Android API class com.google.android.gms.maps.GoogleMap (not the real library). No
// rendering engine: the map keeps what the code puts on it (markers, camera, map type, UI settings, info window
// adapter, my-location flag) and calls the code's listeners as the library does:
//  - camera change: after every moveCamera/animateCamera, on the main thread (posted, as the library reports the
//    camera once it has moved; animateCamera moves at once);
//  - info window: Marker.showInfoWindow asks the InfoWindowAdapter for the window (getInfoWindow, then
//    getInfoContents) and keeps the view (getShownInfoWindow); clickInfoWindow(marker) is the user's tap on it;
//  - marker drag: dragMarker(marker, to) is the user's drag of a draggable marker (start, drag, end);
//  - my location: while setMyLocationEnabled(true), fixes from the device's LocationManager (enabled providers)
//    are handed to the OnMyLocationChangeListener, starting with the newest last-known fix;
//    deliverMyLocation(location) hands one over directly.
// getProjection() works out the visible region from the camera and the view size. Test-facing extras:
// getMarkers, getMapType, getShownInfoWindow, clickInfoWindow, dragMarker, deliverMyLocation.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final UiSettings uiSettings;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();

    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private volatile int mapType = MAP_TYPE_NORMAL;
    private volatile boolean myLocationEnabled = false;
    private volatile boolean locationUpdatesOn = false;

    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    private Marker infoWindowMarker = null;
    private View infoWindowView = null;

    private final Marker.Owner markerOwner = new Marker.Owner() {
        @Override
        public void showInfoWindow(Marker marker) {
            showInfoWindowFor(marker);
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            synchronized (GoogleMap.this) {
                if (infoWindowMarker == marker) {
                    infoWindowMarker = null;
                    infoWindowView = null;
                }
            }
        }

        @Override
        public void remove(Marker marker) {
            synchronized (GoogleMap.this) {
                markers.remove(marker);
            }
            hideInfoWindow(marker);
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliverMyLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
        this.uiSettings = new UiSettings();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public synchronized void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public synchronized void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public synchronized void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public synchronized void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public synchronized void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markerOwner, options);
        synchronized (this) {
            markers.add(marker);
        }
        return marker;
    }

    /** The markers now on the map, in the order they were added. */
    public synchronized List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** Removes every marker (and the info window). */
    public synchronized void clear() {
        markers.clear();
        infoWindowMarker = null;
        infoWindowView = null;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled) {
            startLocationUpdates();
        } else {
            stopLocationUpdates();
        }
    }

    /** A fix for the my-location layer; ignored while it is off. Called on the main thread. */
    public void deliverMyLocation(Location location) {
        if (!myLocationEnabled || location == null) {
            return;
        }
        OnMyLocationChangeListener listener;
        synchronized (this) {
            listener = onMyLocationChangeListener;
        }
        if (listener != null) {
            listener.onMyLocationChange(location);
        }
    }

    /** The info window now shown, or null. */
    public synchronized View getShownInfoWindow() {
        return infoWindowView;
    }

    /** The user's tap on the marker's info window (shown first if it is not). */
    public void clickInfoWindow(Marker marker) {
        synchronized (this) {
            if (infoWindowMarker != marker) {
                showInfoWindowFor(marker);
            }
        }
        OnInfoWindowClickListener listener;
        synchronized (this) {
            listener = onInfoWindowClickListener;
        }
        if (listener != null) {
            listener.onInfoWindowClick(marker);
        }
    }

    /** The user's drag of a draggable marker to a new position. */
    public void dragMarker(Marker marker, LatLng to) {
        if (!marker.isDraggable()) {
            return;
        }
        OnMarkerDragListener listener;
        synchronized (this) {
            listener = onMarkerDragListener;
        }
        if (listener != null) {
            listener.onMarkerDragStart(marker);
        }
        marker.setPosition(to);
        if (listener != null) {
            listener.onMarkerDrag(marker);
            listener.onMarkerDragEnd(marker);
        }
    }

    void onViewResumed() {
        if (myLocationEnabled) {
            startLocationUpdates();
        }
    }

    void onViewPaused() {
        stopLocationUpdates();
    }

    private void applyCamera(CameraUpdate update) {
        CameraPosition next = update.applyTo(camera);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        final CameraPosition moved = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        camera = moved;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnCameraChangeListener listener;
                synchronized (GoogleMap.this) {
                    listener = onCameraChangeListener;
                }
                if (listener != null) {
                    listener.onCameraChange(moved);
                }
            }
        });
    }

    private synchronized void showInfoWindowFor(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null) {
            String title = marker.getTitle();
            if (title == null || title.length() == 0) {
                return;
            }
            TextView text = new TextView(view.getContext());
            String snippet = marker.getSnippet();
            text.setText(snippet == null || snippet.length() == 0 ? title : title + "\n" + snippet);
            window = text;
        }
        infoWindowMarker = marker;
        infoWindowView = window;
    }

    private void startLocationUpdates() {
        if (locationUpdatesOn) {
            return;
        }
        LocationManager locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        try {
            Location lastKnown = null;
            for (String provider : locationManager.getProviders(true)) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                locationManager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper());
                locationUpdatesOn = true;
                Location fix = locationManager.getLastKnownLocation(provider);
                if (fix != null && (lastKnown == null || fix.getTime() > lastKnown.getTime())) {
                    lastKnown = fix;
                }
            }
            // The layer starts from the device's newest known fix, as the library's does.
            if (lastKnown != null) {
                final Location first = lastKnown;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliverMyLocation(first);
                    }
                });
            }
        } catch (SecurityException e) {
            // No location permission: the layer stays without fixes, as the library's does.
        } catch (IllegalArgumentException e) {
            // A provider went away between the listing and the request.
        }
    }

    private void stopLocationUpdates() {
        if (!locationUpdatesOn) {
            return;
        }
        locationUpdatesOn = false;
        LocationManager locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException e) {
                // Nothing was registered.
            }
        }
    }
}
