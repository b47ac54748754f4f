// Stand-in for the Google Maps Android API class com.google.android.gms.maps.model.Marker (not the real library):
// a marker kept by the stand-in GoogleMap. Showing, hiding and removing are handed to the map that made it
// (through Marker.Owner), which asks the map's InfoWindowAdapter for the window, as the library does.
package com.google.android.gms.maps.model;

public final class Marker {

    /** The map side of a marker; implemented by the stand-in GoogleMap. */
    public interface Owner {
        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        void remove(Marker marker);
    }

    private final Owner owner;
    private volatile LatLng position;
    private volatile String title;
    private volatile String snippet;
    private final boolean draggable;
    private final BitmapDescriptor icon;

    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.getPosition() == null ? new LatLng(0, 0) : options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.draggable = options.isDraggable();
        this.icon = options.getIcon() == null ? BitmapDescriptorFactory.defaultMarker() : options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        owner.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        owner.hideInfoWindow(this);
    }

    public void remove() {
        owner.remove(this);
    }
}
