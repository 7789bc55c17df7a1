package com.bradavan.ar.geo;

/**
 * Where a GeoElement is shown: on the map and in the camera view, only in the camera view, or only
 * on the map (its augmented marker then gets a transparent icon).
 */
public enum GeoElementVisibility {
    ON_ALL,
    ON_AUGMENTED_REALITY,
    ON_MAP
}
