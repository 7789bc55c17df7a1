package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services maps' GoogleMapOptions (not served here): the stand-in map
 * draws nothing, so no option changes what it does, and none is kept.
 */
public final class GoogleMapOptions {

    public GoogleMapOptions mapType(int mapType) {
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions useViewLifecycleInFragment(boolean useViewLifecycle) {
        return this;
    }
}
