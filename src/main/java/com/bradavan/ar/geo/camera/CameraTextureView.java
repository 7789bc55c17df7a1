/*
 * Opens the camera and streams its preview into this TextureView while a surface exists and the
 * view is not paused. Both the surface callbacks and the owner's onResume and onPause lead to
 * startPreview or stopPreview. The _camera field is null when nothing is open, and startPreview
 * checks it, so repeated starts never open a second camera.
 */
package com.bradavan.ar.geo.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Shows the back camera's preview behind the augmented view. The camera is open while the view's
 * surface exists and the view is not paused.
 */
public class CameraTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private Camera _camera;
    /**
     * Set by onPause so a surface that arrives while paused does not open the camera.
     */
    private boolean _paused;

    public CameraTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void onResume() {
        _paused = false;
        if (isAvailable())
            startPreview(getSurfaceTexture());
    }

    public void onPause() {
        _paused = true;
        stopPreview();
    }

    public void onDestroy() {
        stopPreview();
        setSurfaceTextureListener(null);
    }

    private void startPreview(SurfaceTexture surface) {
        if (_camera != null || _paused)
            return;
        // Camera.open() opens the first back camera and returns null when the device has none.
        _camera = Camera.open();
        if (_camera == null)
            return;
        try {
            _camera.setDisplayOrientation(getDisplayOrientation());
            _camera.setPreviewTexture(surface);
            _camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
            // If setting the preview texture fails, the camera is released again and _camera is
            // left null.
            stopPreview();
        }
    }

    private void stopPreview() {
        if (_camera != null) {
            _camera.stopPreview();
            _camera.release();
            _camera = null;
        }
    }

    /**
     * The preview rotation that makes the back camera's image upright on the current display.
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int degrees = 0;
        switch (((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        // With info orientation 90 and a display at ROTATION_270, this gives (90 - 270 + 360) %
        // 360 = 180; adding 360 keeps the result from going negative.
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        startPreview(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopPreview();
        // Returning true lets TextureView release the surface, after the camera has already
        // stopped using it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
