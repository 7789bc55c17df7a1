package com.bradavan.ar.geo;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

/**
 * Base adapter providing the views used as map marker icons.
 */
public class MarkerViewAdapter{

    private Context _context;
    /**
     * A single view is shared by both states. getView and getSelectedView change and return the
     * same instance, so render it before the next call.
     */
    View _markerView;
    public boolean isDefaultMarker = true;
    private int _width, _height;

    /**
     * width and height are in dp and are converted to pixels on read.
     */
    public MarkerViewAdapter(Context context, int width, int height) {
        _width = width;
        _height = height;
        _context = context;
        _markerView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.custom_marker, null);
    }

    /*
        Sets the content of the marker view
     */
    public void setMarkerView(View markerView) {
        this._markerView = markerView;
        isDefaultMarker = false;
    }

    protected View getMarkerView() {
        return _markerView;
    }

    /**
     * Get the view that will be used to create Marker icon to be displayed on the map
     * @param geoElement current geolocalized element
     * @return marker icon for the Geo Point
     */
    public View getView(GeoElement geoElement) {
        // Only the default marker swaps drawables. A custom view is returned unchanged for both
        // states unless a subclass overrides this.
        if(isDefaultMarker) {
            ImageView markerIcon = (ImageView) getMarkerView().findViewById(R.id.image);
            markerIcon.setImageResource(R.drawable.map_marker_red);
        }
        return getMarkerView();
    }

    /**
     * Get the view that will be shown when Marker is pressed on the map
     *
     * @param geoElement current geolocalized element
     * @return the Marker layout when it is pressed
     */
    public View getSelectedView(GeoElement geoElement) {
        if(isDefaultMarker) {
            ImageView markerIcon = (ImageView) getMarkerView().findViewById(R.id.image);
            markerIcon.setImageResource(R.drawable.map_marker_blue);
        }
        return getMarkerView();
    }

    /**
     * The cast truncates toward zero.
     */
    public int getWidth() {
        return (int) convertDpToPixel(_width, _context);
    }

    public int getHeight() {
        return (int) convertDpToPixel(_height, _context);
    }

    /**
     * 160 dpi is the baseline: 48 dp at 320 dpi gives 96 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * After this, getView and getSelectedView throw because the view is null.
     */
    public void destroy() {
        _markerView = null;
    }

}
