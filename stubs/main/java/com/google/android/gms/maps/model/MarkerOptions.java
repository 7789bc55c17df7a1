package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services maps' MarkerOptions (not served here): where a new marker goes
 * and its title.
 */
public final class MarkerOptions {
    private LatLng _position;
    private String _title;

    public MarkerOptions position(LatLng position) {
        _position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        _title = title;
        return this;
    }

    public LatLng getPosition() {
        return _position;
    }

    public String getTitle() {
        return _title;
    }
}
