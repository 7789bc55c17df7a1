/*
 * Draws the AR view from a dedicated render thread on this TextureView's surface. A RenderThread
 * starts when the surface appears and owns an EGL ES 2 context on it; each pass draws the camera
 * image, updates the native renderer with sizes and angle, renders and swaps. Size, angle and the
 * processing flag are shared with the UI thread through volatile fields, and this view's monitor
 * parks the loop while processing is stopped.
 */
package com.bradavan.ar.rendering;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.RecognitionFragment;

/**
 * GL view laid over the camera: while its surface exists a render thread draws the camera image
 * and the scene through the native renderer; touches on the fragment view go to the renderer.
 */
public class BradavanTextureView extends TextureView implements TextureView.SurfaceTextureListener, View.OnTouchListener {

    private RenderThread _renderThread = null;
    /**
     * Starts true, so a new render thread draws at once; written by the UI thread and read by the
     * render thread.
     */
    private volatile boolean _imageProcessing = true;
    /**
     * The angle and the screen size are rewritten by updateDisplay on configuration changes and
     * read by the render thread on each frame.
     */
    private volatile int _angle = 0;
    private volatile int _screenWidth = 0;
    private volatile int _screenHeight = 0;

    public BradavanTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
        updateDisplay();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDisplay();
    }

    /**
     * Resumes drawing a frame for each camera image.
     */
    public void StartImageProcessing() {
        synchronized (this) {
            _imageProcessing = true;
            // Set under the lock and notified so that a render thread waiting on this view's
            // monitor wakes and sees the flag.
            notifyAll();
        }
    }

    /**
     * Holds the render loop; the last frame stays on the view.
     */
    public void StopImageProcessing() {
        // No notify is needed: the loop reads the flag before each frame and waits there, so a
        // frame already under way still finishes.
        _imageProcessing = false;
    }

    /**
     * Screen size and the angle between the back camera image and the display.
     */
    private void updateDisplay() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        _screenWidth = dm.widthPixels;
        _screenHeight = dm.heightPixels;
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        // Adding 360 keeps the value non-negative before the modulo. Example: orientation 90 with
        // rotation 1 (90 degrees) gives (90 - 90 + 360) % 360 = 0; orientation 90 with rotation 0
        // gives 90.
        _angle = (info.orientation - rotation * 90 + 360) % 360;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        _renderThread = new RenderThread(surface, width, height);
        _renderThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (_renderThread != null) {
            // The render thread picks up the new size at its next frame, for both the camera
            // drawing and the renderer update.
            _renderThread._width = width;
            _renderThread._height = height;
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (_renderThread != null) {
            synchronized (this) {
                // Clearing _running under the lock and notifying ends a wait in the loop; join
                // then holds this callback until the thread has released its EGL surface and
                // context, and returning true lets the view release the SurfaceTexture.
                _renderThread._running = false;
                notifyAll();
            }
            try {
                _renderThread.join();
            } catch (InterruptedException e) {
            }
            _renderThread = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Hands the touch type and the x, y of each pointer to the renderer.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Two floats per pointer, x then y: two pointers give [x0, y0, x1, y1].
        float[] points = new float[event.getPointerCount() * 2];
        for (int i = 0; i < event.getPointerCount(); i++) {
            points[i * 2] = event.getX(i);
            points[i * 2 + 1] = event.getY(i);
        }
        RenderingNativeWrapper.ProcessTouchEvent(MotionEvent.actionToString(event.getActionMasked()), points);
        return true;
    }

    private class RenderThread extends Thread {
        private SurfaceTexture _surface;
        volatile int _width;
        volatile int _height;
        volatile boolean _running = true;

        RenderThread(SurfaceTexture surface, int width, int height) {
            _surface = surface;
            _width = width;
            _height = height;
        }

        @Override
        public void run() {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            int[] configAttributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 16,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] configCount = new int[1];
            EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0);
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], _surface, new int[]{EGL14.EGL_NONE}, 0);
            // The context is current on this thread, so the native renderer's GL work has to run
            // inside this loop.
            EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);

            // A new GL context: the renderer builds its resources and the videos get new textures.
            RenderingNativeWrapper.InitRenderingW();
            while (_running) {
                synchronized (BradavanTextureView.this) {
                    // Both flags are checked again after each wake, so a shutdown while processing
                    // is stopped ends the wait.
                    while (_running && !_imageProcessing) {
                        try {
                            BradavanTextureView.this.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                if (!_running)
                    break;
                // The camera image is drawn before the scene is updated and rendered, and the
                // buffers are swapped last.
                RecognitionFragment.renderCamera(_width, _height, _angle);
                RenderingNativeWrapper.UpdateRenderingW(ARNativeWrapper.CameraWidth(), ARNativeWrapper.CameraHeight(),
                        _screenWidth, _screenHeight, _width, _height, _angle);
                RenderingNativeWrapper.RenderFrameW();
                EGL14.eglSwapBuffers(display, eglSurface);
            }
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, context);
        }
    }
}
