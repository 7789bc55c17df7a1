package com.bradavan.ar.geo;

import android.location.Location;

/**
 * Callbacks for taps and location updates from the geo view.
 */
public interface IArGeoListener {
    //called on camera clicked without hitting elements
    void onMapOrCameraClicked();
    //called when an element is selected
    void onGeoElementClicked(GeoElement geoElement);
    //called when user's geolocation has been updated
    void onGeolocationChanged(Location location);
}
