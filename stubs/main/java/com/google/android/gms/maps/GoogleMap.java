package com.google.android.gms.maps;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services maps' GoogleMap (not served here). It draws no map, but keeps
 * its markers, listeners and camera position; a tap on its MapView goes to the marker-click
 * listener when it falls on a marker's icon, else to the map-click listener.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final float _density;
    private final List<Marker> _markers = new ArrayList<>();
    private int _nextMarkerId;
    private OnMapClickListener _mapClickListener;
    private OnMarkerClickListener _markerClickListener;
    private CameraPosition _cameraPosition = new CameraPosition(new LatLng(0, 0), 2);

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    GoogleMap(float density) {
        _density = density;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + _nextMarkerId++, options, _markers);
        _markers.add(marker);
        return marker;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        _mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        _markerClickListener = listener;
    }

    /** The stand-in draws no location dot. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** Moves the camera at once; the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        _cameraPosition = update._cameraPosition;
    }

    public CameraPosition getCameraPosition() {
        return _cameraPosition;
    }

    public void clear() {
        _markers.clear();
    }

    /**
     * A tap (x, y) pixels from the centre of the map view, which shows the camera target at the
     * camera's zoom in the Web Mercator projection (256 dp wide world at zoom 0). A marker's icon
     * stands with its bottom centre on the marker's point; the last added marker is on top.
     */
    void onTap(float x, float y) {
        double scale = 256 * Math.pow(2, _cameraPosition.zoom) * _density;
        double centreX = mercatorX(_cameraPosition.target) * scale;
        double centreY = mercatorY(_cameraPosition.target) * scale;
        for (int i = _markers.size() - 1; i >= 0; i--) {
            Marker marker = _markers.get(i);
            if (marker.getIcon() == null || marker.getIcon().getBitmap() == null)
                continue;
            Bitmap icon = marker.getIcon().getBitmap();
            double markerX = mercatorX(marker.getPosition()) * scale - centreX;
            double markerY = mercatorY(marker.getPosition()) * scale - centreY;
            if (Math.abs(x - markerX) <= icon.getWidth() / 2.0 && y <= markerY && y >= markerY - icon.getHeight()) {
                if (_markerClickListener != null)
                    _markerClickListener.onMarkerClick(marker);
                return;
            }
        }
        if (_mapClickListener != null) {
            double worldX = (centreX + x) / scale;
            double worldY = (centreY + y) / scale;
            _mapClickListener.onMapClick(new LatLng(
                    Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY)))), worldX * 360 - 180));
        }
    }

    private static double mercatorX(LatLng point) {
        return (point.longitude + 180) / 360;
    }

    private static double mercatorY(LatLng point) {
        double latitude = Math.toRadians(point.latitude);
        return (1 - Math.log(Math.tan(latitude) + 1 / Math.cos(latitude)) / Math.PI) / 2;
    }
}
