package com.bradavan.ar.geo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.view.View;

import com.bradavan.ar.geo.math.Matrix;
import com.bradavan.ar.geo.math.Point3D;
import com.bradavan.ar.geo.ui.PaintableIcon;

/**
 * The camera-view marker of one GeoElement. Its screen position is projected from the user's
 * location, the element's location and GeoLocationManager's orientation matrix; it registers with
 * the native geo core under the element's id.
 */
public class AugmentedMarker {
    /** Horizontal field of view of the projection, in degrees. */
    private static final double VIEW_ANGLE = 60;

    public double distance;
    public float shiftY;
    public boolean isInView;
    public boolean noAltitude;
    public PaintableIcon gpsSymbol;
    public float base_orientation_x, base_orientation_y, base_orientation_z;
    public float base_scale_x, base_scale_y, base_scale_z;

    private GeoElement _geoElement;
    private MarkerViewAdapter _markerViewAdapter;
    /** East, north and up offsets of the element from the user, in metres; null before a fix. */
    private Point3D _relativePosition;
    private Point3D _screenPosition = new Point3D();
    private Bitmap _locPointer;
    private boolean _hidden;

    /**
     * location is the user's and may be null; the marker is placed once calcRelativePosition gets
     * one. Until gpsSymbol is set, the marker draws its location pointer (the default red pin).
     */
    public AugmentedMarker(Context context, GeoElement geoElement, MarkerViewAdapter markerViewAdapter, Location location) {
        _geoElement = geoElement;
        _markerViewAdapter = markerViewAdapter;
        _locPointer = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.map_marker_red),
                markerViewAdapter.getWidth(), markerViewAdapter.getHeight(), true);
        Location elementLocation = geoElement.getGeoLocation();
        GeoNativeWrapper.AddAugmentedMarker(geoElement.getId(), elementLocation.getLongitude(), elementLocation.getLatitude(), elementLocation.getAltitude());
        if (location != null)
            calcRelativePosition(location);
    }

    public void calcRelativePosition(Location location) {
        Location elementLocation = _geoElement.getGeoLocation();
        distance = location.distanceTo(elementLocation);
        double bearing = Math.toRadians(location.bearingTo(elementLocation));
        _relativePosition = new Point3D(distance * Math.sin(bearing), distance * Math.cos(bearing),
                elementLocation.getAltitude() - location.getAltitude());
    }

    /**
     * Projects the marker into the canvas, moved by (addX, addY). The orientation matrix takes
     * (west, down, south) into the screen axes (up, left, towards the viewer), so the screen
     * position's Z is negative for a point ahead and positive for one behind, where X and Y come
     * out mirrored.
     */
    public void update(Canvas canvas, float addX, float addY) {
        if (_relativePosition == null || _hidden) {
            isInView = false;
            return;
        }
        Matrix orientation = GeoLocationManager.getOrientationMatrix();
        Point3D view = orientation.transform(new Point3D(-_relativePosition.X,
                noAltitude ? 0 : -_relativePosition.Z, -_relativePosition.Y));
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        double focal = width / 2.0 / Math.tan(Math.toRadians(VIEW_ANGLE / 2));
        _screenPosition = new Point3D(width / 2.0 + focal * view.Y / view.Z + addX,
                height / 2.0 + focal * view.X / view.Z + addY, view.Z);
        isInView = view.Z < 0 && _screenPosition.X >= 0 && _screenPosition.X <= width
                && _screenPosition.Y >= 0 && _screenPosition.Y <= height;
    }

    /**
     * Paints the icon centred on the screen position, turned against the device's roll when
     * GeoLocationManager._useMarkerAutoRotate is set.
     */
    public void draw(Canvas canvas, View view) {
        if (!isInView || _hidden)
            return;
        float x = (float) _screenPosition.X;
        float y = (float) _screenPosition.Y + shiftY;
        canvas.save();
        if (GeoLocationManager._useMarkerAutoRotate)
            canvas.rotate(-GeoLocationManager.getDeviceOrientationAngle(), x, y);
        if (gpsSymbol != null)
            gpsSymbol.paint(canvas, x, y);
        else
            canvas.drawBitmap(_locPointer, x - _locPointer.getWidth() / 2f, y - _locPointer.getHeight() / 2f, null);
        canvas.restore();
    }

    /**
     * True when (x, y) falls on the icon of a marker in view.
     */
    public boolean handleClick(float x, float y) {
        return isInView && !_hidden && Math.abs(x - _screenPosition.X) <= getIconWidth() / 2f
                && Math.abs(y - (_screenPosition.Y + shiftY)) <= getIconHeight() / 2f;
    }

    /**
     * True when both markers are in view and their icons overlap on screen.
     */
    public boolean isGpsOnGps(AugmentedMarker marker) {
        return isInView && marker.isInView
                && Math.abs(_screenPosition.X - marker._screenPosition.X) < (getIconWidth() + marker.getIconWidth()) / 2f
                && Math.abs(_screenPosition.Y + shiftY - marker._screenPosition.Y - marker.shiftY) < (getIconHeight() + marker.getIconHeight()) / 2f;
    }

    private int getIconWidth() {
        return gpsSymbol != null ? gpsSymbol.getWidth() : _locPointer.getWidth();
    }

    private int getIconHeight() {
        return gpsSymbol != null ? gpsSymbol.getHeight() : _locPointer.getHeight();
    }

    public GeoElement getGeoElement() {
        return _geoElement;
    }

    /**
     * The bitmap is shown at the adapter's marker size.
     */
    public void setIcon(Bitmap bitmap) {
        gpsSymbol = new PaintableIcon(bitmap, _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight());
    }

    public Point3D getScreenPosition() {
        return _screenPosition;
    }

    public Bitmap getLocPointer() {
        return _locPointer;
    }

    public void setLocPointer(Bitmap locPointer) {
        _locPointer = locPointer;
    }

    /**
     * The marker is no longer drawn nor clickable.
     */
    public void hide() {
        _hidden = true;
        isInView = false;
    }
}
