/*
 * Exposes the native recognition engine as static methods and keeps a small Java-side cache of
 * marker state built from marker events. The event methods record markers in activeMarkers keyed
 * by internal id, remember the most recently found marker, and forward each event to the
 * RecognitionManager given to SetRecognitionManager. That manager must be set before any event
 * arrives, because every event method dereferences it. UpdateModelViewMatrix fetches the pose of
 * the last found marker, and ModelViewMatrix and ProjectionMatrix return the cached arrays. All
 * state is static, so it is shared across the whole process.
 */
package com.bradavan.ar.recognition;

import android.content.res.AssetManager;

import com.bradavan.ar.recognition.items.Marker;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Very simple wrapper class for the Bradavan JNI interface of the C++ native library.
 */
public class ARNativeWrapper {
    
    public static native boolean IsTrackingName(String markerId);
    public static native float[] GetMarkerPoseName(String markerId);
    public static native float GetMarkerWidthName(String markerId);
    public static native float GetMarkerHeightName(String markerId);
    public static native boolean IsTrackingInternalID(int internal_marker_Id);
    public static native float[] GetMarkerPoseInternalID(int internal_marker_Id);
    public static native float GetMarkerWidthInternalID(int internal_marker_Id);
    public static native float GetMarkerHeightInternalID(int internal_marker_Id);
    public static native int[] GetActiveMarkersInternalIDs();
    public static native boolean InitRecognition(AssetManager mgr, int arcamera, String dataPath, int camWidth, int camHeight, float dpi);
    public static native void StartRecognition(boolean is_test_mode, boolean dynamic_loading);
    public static native void StopRecognition();
    public static native boolean ImageProcessing();
    public static native void UpdateCameraTexture(ByteBuffer cameraRendering);
    public static native void CopyNewFrame(ByteBuffer frame, int frame_offset);
    public static native void RenderCameraGL(int frame_width, int frame_height, int viewport_width, int viewport_height, int angle);
    public static native void ForceInitCameraGL(int frame_width, int frame_height);
    public static native void CameraUpdateImageTemp(ByteBuffer src_ch, int tex_width, int tex_height);
    public static native void CameraUpdateImageFromTemp();
    public static native void SetProjectionMatrix(float hfov, float vfov);
    public static native void SetProjectionMatrix2(float fx, float fy, float cx, float cy);
    public static native float[] GetProjectionMatrix();
    /**
     * Default camera size used for the preview size and all buffer sizes; nothing in this class
     * assigns these fields afterwards.
     */
    private static int _cameraWidth = 640;
    private static int _cameraHeight = 480;

    public static int CameraWidth() {
        return _cameraWidth;
    }

    public static int CameraHeight() {
        return _cameraHeight;
    }
    public static native void ChangeMode(boolean recog_fast);
    public static native boolean CheckLicense(AssetManager mgr);
    public static native boolean ForceMarkerSearch(String markerId);
    public static native boolean ForceMarkerSearchInternalId(int marker_internal_Id);
    public static native void SyncMarkersWithFolder();
    public static native boolean SaveLocalMarker(String markerId, String markerDescriptor);
    public static native boolean DeleteLocalMarker(String markerId, boolean from_async_task);
    public static native ByteBuffer GetServerBuffer();
    public static native int UpdateServerBuffer();
    public static native String CreateServerSignature(String requestMethod, String requestBody, String date, String path);
    public static native void DecryptCalibParams(byte[] encrypted, float[] decrypted);    
    
    //non jni stuff
    public static synchronized void InitProjectionMatrix(float hfov, float vfov) {
        // Sets the projection natively, then reads it back into the cache. Because the method is
        // synchronized, two callers cannot interleave one caller's set with the other's read.
        SetProjectionMatrix(hfov, vfov);
        _projectionMatrix = GetProjectionMatrix();
    }
    public static synchronized void InitProjectionMatrix(float fx, float fy, float cx, float cy) {
        SetProjectionMatrix2(fx, fy, cx, cy);
        _projectionMatrix = GetProjectionMatrix();
    }
    /**
     * Within this class, only UpdateModelViewMatrix takes this lock; ModelViewMatrix reads the
     * field without it.
     */
    protected static final Object _marker_mutex = new Object();
    public static void SetRecognitionManager(RecognitionManager recognitionManager) {
        _recognitionManager = recognitionManager;
    }
    private static RecognitionManager _recognitionManager;
    /**
     * Does a linear scan comparing each marker's id with the argument and returns null when
     * nothing matches. If two entries share an id, the first in HashMap iteration order wins.
     */
    public static Marker GetMarkerByDatabaseId(String marker_database_id) {
        for (Map.Entry<Integer, Marker> pair : activeMarkers.entrySet()) {
            Marker mkr = pair.getValue();
            if (mkr.getId().equals(marker_database_id)) {
                return pair.getValue();
            }
        }
        return null;
    }
    public static void LocalMarkerFound(int marker_internal_id, String marker_database_Id) {
        // Creates a Marker only on the first sighting of an internal id, querying width and height
        // natively at that point. Later sightings reuse the existing entry unchanged.
        if (!activeMarkers.containsKey(marker_internal_id)) {         
            activeMarkers.put(marker_internal_id, new Marker(marker_database_Id, marker_internal_id, null, null, GetMarkerWidthInternalID(marker_internal_id), GetMarkerHeightInternalID(marker_internal_id)));
        }
        activeMarkers.get(marker_internal_id).setTracking(true);
        _recognitionManager.localMarkerFound(marker_database_Id);
        // Records this marker as the last one found before UpdateModelViewMatrix, so that its pose
        // is fetched right away.
        lastMarker = marker_database_Id;
        lastMarker_internalid = marker_internal_id;
        UpdateModelViewMatrix();
    }
    public static void LocalMarkerNotFound() {
        _recognitionManager.localMarkerNotFound();
    }
    public static void MarkerTrackingLost(int marker_internal_id, String marker_database_Id) {
        // Clears tracking and the pattern code on the entry found by internal id, then again on
        // the entry found by database id, since the two lookups can reach different entries.
        if (activeMarkers.containsKey(marker_internal_id)) {   
            activeMarkers.get(marker_internal_id).setTracking(false);
            activeMarkers.get(marker_internal_id).setPatternCode(-1);
        }
        Marker marker = GetMarkerByDatabaseId(marker_database_Id);
        if (marker != null)
            marker.setPatternCode(-1);
        _recognitionManager.markerTrackingLost(marker_database_Id);
        // Forgets the last marker only when it is the one that was lost; losing some other marker
        // leaves the current pose source in place.
        if (marker_database_Id.equals(lastMarker)) {
            lastMarker = null;
            lastMarker_internalid = -1;
        }
    }
    public static void MarkerEngineToUpdate(int marker_internal_id, String marker_database_Id) {
        _recognitionManager.markerEngineToUpdate(marker_database_Id);
    }
    /**
     * The code is stored only if a marker with this database id is cached, but it is forwarded to
     * the manager in every case.
     */
    public static void PMarkCodeFound(int marker_internal_id, String marker_database_Id, int code) {
        Marker marker = GetMarkerByDatabaseId(marker_database_Id);
        if (marker != null)
            marker.setPatternCode(code);
        _recognitionManager.pMarkCodeFound(marker_database_Id, code);
    }
    /**
     * Entries are added and updated but never removed here, so the map grows with each distinct
     * internal id seen.
     */
    private static HashMap<Integer, Marker> activeMarkers = new HashMap<Integer, Marker>();
    
    /**
     * Row-major 4x4 identity: indices 0, 5, 10 and 15 (row*4+col with row equal to col) are the
     * diagonal.
     */
    protected static float[] eye4x4() {
        float[] mat = new float[16];
        mat[0] = 1; mat[5] = 1; mat[10] = 1; mat[15] = 1;
        return mat;
    }
    private static String lastMarker;
    /**
     * Set to -1 when the last marker is lost; it is read only while lastMarker is non-null.
     */
    private static int lastMarker_internalid;
    private static float[] lastMarkerModelview = null;
    protected static float[] _projectionMatrix = eye4x4();
    /**
     * Resets to identity first, so when no marker is tracked, callers get identity rather than a
     * stale pose.
     */
    public static void UpdateModelViewMatrix() {
        synchronized(_marker_mutex) {
            lastMarkerModelview = eye4x4();
            if (lastMarker != null) {
                if (IsTrackingInternalID(lastMarker_internalid)) {
                    //retrieves the pose of the last found marker
                    lastMarkerModelview = GetMarkerPoseInternalID(lastMarker_internalid);
                }
            }
        }
    }
    /**
     * Asks the native side about the last marker's live tracking state instead of the cached
     * Marker flag.
     */
    public static boolean IsTracking() {
        if (lastMarker != null)
            return IsTrackingInternalID(lastMarker_internalid);
        else
            return false;
    }
    public static Marker CurrentMarker() {
        return GetMarkerByDatabaseId(lastMarker);
    }    
    public static float[] ProjectionMatrix() {
        return _projectionMatrix;
    }
    public static float[] ModelViewMatrix() {
        return lastMarkerModelview;
    }

    static {
        // Runs when the class loads, so the native methods resolve before any call; the shared C++
        // runtime is loaded before the engine library.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("BradavanARCore");
    }    
}
