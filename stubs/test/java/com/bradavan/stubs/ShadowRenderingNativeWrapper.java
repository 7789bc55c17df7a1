package com.bradavan.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.bradavan.ar.rendering.RenderingNativeWrapper;

/**
 * Stand-in for the native renderer behind RenderingNativeWrapper (not rebuilt here). Robolectric
 * instruments the wrapper (robolectric.properties), so System.loadLibrary does nothing and every
 * native not shadowed here returns 0, false or null. This renderer draws nothing: no scene is
 * rendered and the scene extent is empty.
 */
@Implements(RenderingNativeWrapper.class)
public class ShadowRenderingNativeWrapper {

    @Implementation
    protected static String IsRenderingMarkerScene(String markerId) {
        return "false";
    }

    @Implementation
    protected static float[] GetSceneExtent() {
        return new float[4];
    }
}
