package com.bradavan.ar.geo;

/**
 * Interface used to handle interactions that occurred on the map
 */
public interface IMarkerClickListener {
    /**
     * Interface callback used when user clicked on a marker on the map (or on the augmented view)
     *
     * @param geoElement Element selected
     * @param callerClass The class which has thrown the callback
     */
    void onAugmentedOrMapClickListener(GeoElement geoElement, Class callerClass);
    /**
     * Called when a tap on empty map clears the selection. callerClass identifies the sender.
     */
    void onAugmentedOrMapMarkerDeselected(Class callerClass);
}
