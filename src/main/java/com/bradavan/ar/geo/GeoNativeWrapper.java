/*
 * Loads the C++ runtime and the core native library when the class is first used, then exposes
 * static native entry points for camera rendering, geolocation setup, augmented marker add and
 * delete, and user position and orientation updates.
 */
package com.bradavan.ar.geo;

import android.content.res.AssetManager;

import java.nio.ByteBuffer;

public class GeoNativeWrapper {

    static {
        // The runtime is loaded before the core library; a library that cannot be found throws
        // UnsatisfiedLinkError on first use of the class.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("BradavanARCore");
    }

    public static native void RenderCameraGL(int left, int bottom, int width, int height, int orientation);
    public static native boolean InitGeolocation(AssetManager asset_mgr);
    public static native void ForceInitCameraGL(int width, int height);
    public static native void CopyNewFrame(ByteBuffer frame);
    /**
     * Takes longitude before latitude, while UpdateUserPosition takes latitude first.
     */
    public static native void AddAugmentedMarker(String marker_key, double longitude, double latitude, double altitude);
    public static native void DeleteAugmentedMarker(String marker_key);
    public static native double UpdateUserPosition(String roofId, double latitude, double longitude, double altitude);
    public static native double[] UpdateUserOrientation(String roofId, int screen_width, int screen_height, double[] rotation_matrix);

}
