/*
 * An Android fragment that owns the legacy camera, feeds each preview frame to the native engine
 * and passes recognition control to RecognitionManager. onCreate builds the manager and two direct
 * frame buffers sized from the ARNativeWrapper camera dimensions. onResume opens and configures
 * the camera and replays the last recognition request, and onPause stops recognition and releases
 * the camera. onPreviewFrame copies each frame, runs processing, refreshes the pose and returns
 * the buffer, so the two buffers keep circulating. Static getters expose the tracking state and
 * matrices from ARNativeWrapper to a renderer.
 */
package com.bradavan.ar.recognition;

import android.app.Fragment;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.ar.recognition.items.Marker;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * This Fragment class separate the camera interaction from the Activity.
 * It is the most convenient way to integrate the rendering of the camera texture and recognition
 * manager into an Activity.
 */
public class RecognitionFragment extends Fragment implements Camera.PreviewCallback {

    protected Camera _camera = null;
    protected SurfaceTexture _surface;
    protected View _fragmentView;
    /**
     * Two buffers let the camera fill one while the other is being processed; each one returns to
     * the camera through addCallbackBuffer.
     */
    protected ByteBuffer[] _frameData = new ByteBuffer[2];
    protected ByteBuffer  _cameraRendering = null;
    protected RecognitionManager _recognitionManager;
    /**
     * Incremented once per preview frame; nothing in this class reads it.
     */
    protected int frames = 0;
    /**
     * The string "null" is the sentinel for no requested mode. setFocusMode stores a request here
     * while no camera is open, and initCamera applies it.
     */
    protected String saved_focus_mode = "null";
    protected AssetManager asset_manager = null;
    /**
     * Options and callback are remembered so that onResume can restart recognition after a pause.
     */
    protected RecognitionOptions requestedRecognitionOptions = null;
    protected IRecognitionListener requestedRecognitionCallback = null;

    /**
     * Init camera sets on the preview callback to this fragment, and it selects the proper camera
     * configuration
     *
     * @throws IOException
     */
    protected void initCamera() throws IOException {

        // Does nothing when no camera was obtained.
        if (_camera != null) {
            _camera.setPreviewTexture(_surface);
            //request the highest fps range
            Camera.Parameters params = _camera.getParameters();
            // framerates in [min,max] pairs
            List<int []> fps_list = params.getSupportedPreviewFpsRange();
            // Picks the range with the highest maximum and breaks ties by the higher minimum. For
            // example, [15,30], [30,30] and [7,24] give (15,30), then (30,30) since 30 beats 15 on
            // the tie, and then skip [7,24], so the result is 30..30.
            if(fps_list.size() > 0){
                int maxfps_max=0,maxfps_min=0;
                for(int q=0;q<fps_list.size();q++){
                   if( fps_list.get(q)[1] > maxfps_max ||
                       fps_list.get(q)[1] == maxfps_max && fps_list.get(q)[0] > maxfps_min ){
                       maxfps_min = fps_list.get(q)[0];
                       maxfps_max = fps_list.get(q)[1];
                   }
                }
                params.setPreviewFpsRange(maxfps_min,maxfps_max);
            }

            List<String> supportedFocusModes = params.getSupportedFocusModes();
            // Preference order: the saved mode if the camera supports it, then continuous video,
            // then auto; otherwise the camera's current mode is kept.
            if (saved_focus_mode == "null") {
                if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else {
                if (supportedFocusModes.contains(saved_focus_mode))
                    params.setFocusMode(saved_focus_mode);
                else
                if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            // Unlock auto exposure where supported
            if (params.isAutoExposureLockSupported()) {
                params.setAutoExposureLock(false);
            }

            // Unlock auto white balance where supported
            if (params.isAutoWhiteBalanceLockSupported()) {
                params.setAutoWhiteBalanceLock(false);
            }
            // The preview size must match the buffer sizes allocated in onCreate from the same two
            // values.
            params.setPreviewSize(ARNativeWrapper.CameraWidth(), ARNativeWrapper.CameraHeight());
            float hfov = 60, vfov = 48;
            // The projection comes from fixed field-of-view values, not from the opened camera's
            // parameters.
            ARNativeWrapper.InitProjectionMatrix(hfov, vfov);
            _camera.setParameters(params);
            // Buffers are queued after the parameters are applied and before startPreview, so the
            // first frames have a destination. With the buffer callback, a frame is delivered only
            // into a queued buffer.
            _camera.addCallbackBuffer(_frameData[0].array());
            _camera.addCallbackBuffer(_frameData[1].array());
            _camera.setPreviewCallbackWithBuffer(this);
            _camera.startPreview();
        }

    }

    /**
     * Creates the recognition manager instance and the camera frame buffers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The manager is created once per fragment instance; onDestroy clears it.
        if (_recognitionManager == null) {
            asset_manager = getActivity().getAssets();
            _recognitionManager = new RecognitionManager(getActivity(),asset_manager);
        }
        // Local markers are loaded only if the native side has already been initialized.
        if (RecognitionManager.NativeWrapperInitialized)
             _recognitionManager.loadLocalMarkersOnStartup(true);
        //double-buffered camera frame data
        _frameData[0] = ByteBuffer.allocateDirect(
                ARNativeWrapper.CameraWidth() *
                ARNativeWrapper.CameraHeight() * 3/2);
        // Each buffer holds width*height*3/2 bytes; with the 640x480 defaults, that is 460800
        // bytes.
        _frameData[1] = ByteBuffer.allocateDirect(
                ARNativeWrapper.CameraWidth() * ARNativeWrapper.CameraHeight() * 3/2);

        // Gives the camera a preview target in initCamera; the texture is not drawn by this class.
        _surface = new SurfaceTexture(0);
    }

    /**
     * Inflates the view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        _fragmentView = inflater.inflate(R.layout.fragment_bradavan_ar, container, false);
        return _fragmentView;
    }

    /**
     *  When the fragment is resumed we initialize the camera for preview
     */
    @Override
    public void onResume(){
        super.onResume();
        // Opens the camera only if none is held. An IOException from initCamera is printed and the
        // fragment continues.
        if(_camera == null){
            _camera = Camera.open();
            try {
                initCamera();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Replays the last start request, so recognition survives a pause and resume cycle.
        if (requestedRecognitionOptions != null && requestedRecognitionCallback != null) {
            startRecognition(requestedRecognitionOptions,requestedRecognitionCallback);
        }
    }

    /**
     * When the fragment is paused we release the camera with the preview
     */
    @Override
    public void  onPause(){
        super.onPause();
        // Recognition is stopped before the camera goes away, and the callback is cleared before
        // release so no more frames arrive.
        if (isRecognitionActive()) {
            stopRecognition();
        }
        if(_camera != null) {
            _camera.stopPreview();
            _camera.setPreviewCallbackWithBuffer(null);
            _camera.release();
            _camera = null;
        }
    }

    /**
     * When the fragment is destroyed we set to null the frame buffers, the surface and the
     * recognition manager to allow the memory to be cleaned up
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Drops the references so the buffers, surface and manager can be collected.
        _frameData = null;
        _surface = null;
        _recognitionManager = null;
    }

    /**
     * Called for every camera preview frame: copies the frame to the native library, runs the
     * image processing, updates the modelview matrix when recognition is active and something was
     * found, and gives the buffer back to the camera.
     *
     * @param data
     * @param camera
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The buffer is the one whose backing array the camera has just filled. The offset is the
        // backing array's offset.
        int filled = _frameData[0].array() == data ? 0 : 1;
        ARNativeWrapper.CopyNewFrame(
                _frameData[filled],
                _frameData[filled].arrayOffset());
        // The pose is refreshed only when recognition is running and processing reports a result;
        // otherwise the previous model view stays in place.
        boolean found = ARNativeWrapper.ImageProcessing();
        if (isRecognitionActive())
            if (found)
                ARNativeWrapper.UpdateModelViewMatrix();

        // Returning the buffer is required; without it the camera would stop delivering frames
        // after two frames.
        _camera.addCallbackBuffer(data);
        frames += 1;
    }

    public void startRecognition(RecognitionOptions recognitionOptions, IRecognitionListener recognitionCallback) {
        requestedRecognitionOptions = recognitionOptions;
        requestedRecognitionCallback = recognitionCallback;
        // The request is stored before the manager starts, so onResume can replay exactly this
        // call.
        _recognitionManager.startRecognition(recognitionOptions, recognitionCallback);
    }

    public void stopRecognition() {
        _recognitionManager.stopRecognition();
    }

    public void changeRecognitionOptions(RecognitionOptions recognitionOptions) {
        requestedRecognitionOptions = recognitionOptions;
        // The new options are also kept for replay on the next resume.
        _recognitionManager.changeRecognitionOptions(recognitionOptions);
    }

    public void setMarkerCacheSize(int markerCacheSize) {
        // Writes a static field, so it affects every RecognitionManager, not only this fragment's.
        RecognitionManager.MarkerCacheSize = markerCacheSize;
    }

    public boolean isRecognitionActive() { return _recognitionManager.isRecognitionRunning(); }

    /**
     * Wrapper for ARNativeWrapper.IsTracking()
     * @see ARNativeWrapper
     */
    public static boolean isTracking(){
        return ARNativeWrapper.IsTracking();
    }

    /**
     * Wrapper for ARNativeWrapper.CurrentMarker()
     * @see ARNativeWrapper
     */
    public static Marker getCurrentMarker() {
        return ARNativeWrapper.CurrentMarker();
    }
    /**
     * Wrapper for ARNativeWrapper.ProjectionMatrix()
     * @see ARNativeWrapper
     */
    public static float [] getCurrentProjectionMatrix() {
        return ARNativeWrapper.ProjectionMatrix();
    }
    /**
     * Wrapper for ARNativeWrapper.ModelViewMatrix()
     * @see ARNativeWrapper
     */
    public static float [] getCurrentModelViewMatrix() { return ARNativeWrapper.ModelViewMatrix(); }

    /**
     * Uses the native camera size as the frame size, together with the caller's viewport and
     * rotation angle.
     */
    public static void renderCamera(int viewportWidth, int viewportHeight, int angle) {
        ARNativeWrapper.RenderCameraGL(
                ARNativeWrapper.CameraWidth(),
                ARNativeWrapper.CameraHeight(),
                viewportWidth, viewportHeight, angle);
    }

    /**
     * Returns true only when torch mode is supported and was not already active. It returns false
     * if there is no camera, no flash support, or the torch is already on.
     */
    public boolean enableTorch() {
        boolean result;
        if (_camera != null) {
            Camera.Parameters myParameters = _camera.getParameters();
            List<String> supportedFlashModes = myParameters.getSupportedFlashModes();
            result = supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
            if ((result) && !Camera.Parameters.FLASH_MODE_TORCH.equals(myParameters.getFlashMode())) {
                myParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                _camera.setParameters(myParameters);
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the flash off only on cameras that list torch support; it returns false if the flash
     * is already off or there is no camera.
     */
    public boolean disableTorch() {
        boolean result;
        if (_camera != null) {
            Camera.Parameters myParameters = _camera.getParameters();
            List<String> supportedFlashModes = myParameters.getSupportedFlashModes();
            result = supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
            if (result && !Camera.Parameters.FLASH_MODE_OFF.equals(myParameters.getFlashMode())) {
                myParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                _camera.setParameters(myParameters);
                return true;
            }
        }
        return false;
    }

    /**
     * With no camera open, the flag is saved for initCamera. Otherwise only macro, infinity,
     * continuous video and auto are applied, and only if supported and different from the current
     * mode. The preview is restarted around setParameters, and any other value is ignored and not
     * saved.
     */
    public void setFocusMode(String flag) {
        if (_camera == null) {
            saved_focus_mode = flag;
            return;
        }
        Camera.Parameters myParameters = _camera.getParameters();
        List<String> supportedFocusModes = myParameters.getSupportedFocusModes();
        if (Camera.Parameters.FOCUS_MODE_MACRO.equals(flag) && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            if (!Camera.Parameters.FOCUS_MODE_MACRO.equals(myParameters.getFocusMode())) {
                myParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);

                _camera.stopPreview();
                _camera.setParameters(myParameters);
                _camera.startPreview();
            }
        } else if (Camera.Parameters.FOCUS_MODE_INFINITY.equals(flag) && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
            if (!Camera.Parameters.FOCUS_MODE_INFINITY.equals(myParameters.getFocusMode())) {
                myParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);

                _camera.stopPreview();
                _camera.setParameters(myParameters);
                _camera.startPreview();
            }
        } else if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(flag) && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            if (!Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(myParameters.getFocusMode())) {
                myParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

                _camera.stopPreview();
                _camera.setParameters(myParameters);
                _camera.startPreview();
            }
        } else if (Camera.Parameters.FOCUS_MODE_AUTO.equals(flag) && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            if (!Camera.Parameters.FOCUS_MODE_AUTO.equals(myParameters.getFocusMode())) {
                myParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                _camera.stopPreview();
                _camera.setParameters(myParameters);
                _camera.startPreview();
            }
        }
    }

    /**
     * Returns an empty string rather than null when no camera is open.
     */
    public String getFocusMode() {
        if (_camera != null) {
            Camera.Parameters myParameters = _camera.getParameters();
            return myParameters.getFocusMode();
        } else
            return "";
    }

    public void UpdateCameraTexture() {
        ARNativeWrapper.UpdateCameraTexture(_cameraRendering);
    }

    /**
     * Four bytes per pixel, so 640*480*4 = 1228800 bytes with the defaults. It must run before
     * UpdateCameraTexture, which otherwise passes a null buffer.
     */
    public void AllocateRenderingBuffer() {
        _cameraRendering = ByteBuffer.allocateDirect(ARNativeWrapper.CameraWidth() * ARNativeWrapper.CameraHeight() * 4);
    }

    public ByteBuffer GetRenderingBuffer() {
        return _cameraRendering;
    }

    /**
     * Passes this fragment's activity to RecognitionManager to resolve the data path.
     */
    public String GetAppPath() {
        return RecognitionManager.getAppDataPath(getActivity());
    }
}
