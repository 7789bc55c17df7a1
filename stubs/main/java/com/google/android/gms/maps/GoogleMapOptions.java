package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services maps' GoogleMapOptions (not served here): keeps the options it
 * is given; the stand-in map draws nothing, so none changes what it does.
 */
public final class GoogleMapOptions {
    int _mapType;
    boolean _compassEnabled;
    boolean _rotateGesturesEnabled;
    boolean _tiltGesturesEnabled;
    boolean _zoomControlsEnabled;
    boolean _useViewLifecycleInFragment;

    public GoogleMapOptions mapType(int mapType) {
        _mapType = mapType;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        _compassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        _rotateGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        _tiltGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        _zoomControlsEnabled = enabled;
        return this;
    }

    public GoogleMapOptions useViewLifecycleInFragment(boolean useViewLifecycle) {
        _useViewLifecycleInFragment = useViewLifecycle;
        return this;
    }
}
