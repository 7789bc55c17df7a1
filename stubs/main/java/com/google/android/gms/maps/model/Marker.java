package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Play services maps' Marker (not served here): a marker kept in its map's
 * list until removed.
 */
public final class Marker {
    private final String _id;
    private final LatLng _position;
    private final String _title;
    private final List<Marker> _markers;
    private BitmapDescriptor _icon;

    /** Built by the stand-in GoogleMap, which passes its own marker list. */
    public Marker(String id, MarkerOptions options, List<Marker> markers) {
        _id = id;
        _position = options.getPosition();
        _title = options.getTitle();
        _markers = markers;
    }

    public String getId() {
        return _id;
    }

    public LatLng getPosition() {
        return _position;
    }

    public String getTitle() {
        return _title;
    }

    public void setIcon(BitmapDescriptor icon) {
        _icon = icon;
    }

    /** Not in the real API: the stand-in map uses it to find the marker under a tap. */
    public BitmapDescriptor getIcon() {
        return _icon;
    }

    public void remove() {
        _markers.remove(this);
    }
}
