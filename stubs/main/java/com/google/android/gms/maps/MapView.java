package com.google.android.gms.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Play services maps' MapView (not served here): an empty view holding one
 * GoogleMap, which gets the taps made on it.
 */
public class MapView extends FrameLayout {
    private final GoogleMap _map;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        _map = new GoogleMap(context.getResources().getDisplayMetrics().density);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(_map);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP)
            _map.onTap(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f);
        return true;
    }
}
