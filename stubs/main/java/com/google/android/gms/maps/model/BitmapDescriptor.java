package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for Google Play services maps' BitmapDescriptor (not served here): a marker icon.
 */
public final class BitmapDescriptor {
    private final Bitmap _bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        _bitmap = bitmap;
    }

    /** Not in the real API: the stand-in map uses it to find the marker under a tap. */
    public Bitmap getBitmap() {
        return _bitmap;
    }
}
