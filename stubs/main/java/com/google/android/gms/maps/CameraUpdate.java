package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for Google Play services maps' CameraUpdate (not served here): the camera position a
 * map moves to.
 */
public final class CameraUpdate {
    final CameraPosition _cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        _cameraPosition = cameraPosition;
    }
}
