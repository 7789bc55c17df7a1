package com.bradavan.stubs;

import org.robolectric.annotation.Implements;

import com.bradavan.ar.geo.GeoNativeWrapper;

/**
 * Stand-in for the native library behind GeoNativeWrapper (not rebuilt here). Robolectric
 * instruments the wrapper (robolectric.properties), so System.loadLibrary does nothing and every
 * native not shadowed here returns 0, false or null.
 */
@Implements(GeoNativeWrapper.class)
public class ShadowGeoNativeWrapper {
}
