package com.bradavan.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import com.bradavan.ar.recognition.ARNativeWrapper;

import java.nio.ByteBuffer;

/**
 * Stand-in for the native recognition engine behind ARNativeWrapper (BradavanARCore, not rebuilt
 * here). Robolectric instruments the wrapper (robolectric.properties), so System.loadLibrary does
 * nothing and every native not shadowed here returns 0, false or null: InitRecognition and
 * CheckLicense therefore always refuse, and DecryptCalibParams decodes nothing. Shadowed are only
 * the natives whose default would stop the Java code: the projection matrix (identity) and the
 * server buffer, which hands on the last frame given to CopyNewFrame.
 */
@Implements(ARNativeWrapper.class)
public class ShadowARNativeWrapper {

    private static ByteBuffer _lastFrame;
    private static ByteBuffer _serverBuffer;

    @Implementation
    protected static float[] GetProjectionMatrix() {
        float[] mat = new float[16];
        mat[0] = 1; mat[5] = 1; mat[10] = 1; mat[15] = 1;
        return mat;
    }

    @Implementation
    protected static void CopyNewFrame(ByteBuffer frame, int frame_offset) {
        _lastFrame = frame;
    }

    @Implementation
    protected static ByteBuffer GetServerBuffer() {
        if (_serverBuffer == null)
            _serverBuffer = ByteBuffer.allocateDirect(ARNativeWrapper.CameraWidth() * ARNativeWrapper.CameraHeight() * 3 / 2);
        return _serverBuffer;
    }

    /** Copies the last frame into the server buffer and returns its length, 0 without a frame. */
    @Implementation
    protected static int UpdateServerBuffer() {
        if (_lastFrame == null)
            return 0;
        ByteBuffer frame = _lastFrame.duplicate();
        frame.position(0);
        ByteBuffer server = GetServerBuffer();
        server.clear();
        server.put(frame);
        server.position(0);
        return frame.limit();
    }

    @Resetter
    public static void reset() {
        _lastFrame = null;
        _serverBuffer = null;
    }
}
