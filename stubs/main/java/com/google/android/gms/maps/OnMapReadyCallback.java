package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services maps' OnMapReadyCallback (not served here).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
