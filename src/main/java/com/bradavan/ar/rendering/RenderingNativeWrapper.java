/*
 * Connects Java-side video playback and app callbacks to a native rendering library, entirely
 * through static state. Each frame, UpdateRenderingW records the screen angle and lets videos
 * reload. RenderFrameW then sends every video's status to the native side, copies marker tracking
 * data into one shared VideoAnimStateMachine while holding the marker mutex, and calls native
 * RenderFrame with that machine's model-view matrix. Scene, media and event requests go to the
 * RenderingManager given to SetRenderingManager, and SetPointerToMainActivity must be called
 * before videos are created or SceneLoaded runs. Every video-control method works on the
 * VideoAssets map, which is keyed by video id.
 */
package com.bradavan.ar.rendering;

import android.app.Activity;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.ar.rendering.data.SceneInfo;
import com.bradavan.ar.rendering.video.Video;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class RenderingNativeWrapper extends ARNativeWrapper {

    static {
        // The shared C++ runtime is loaded before the rendering core library, which links against
        // it.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("BradavanRenderingCore");
    }

    private static RenderingManager _renderingManager;
    private static Activity _pointerToMainActivity = null;
    /**
     * Keyed by each video's mVideoID, as VideoCreated stores it, and iterated by every
     * video-control method here.
     */
    public static HashMap<String, Video> VideoAssets = new HashMap<String, Video>();
    public static String last_videos = "";
    public static boolean do_reset = false;
    private static int _lastCameraHeight = 0;
    private static boolean floating_video_enabled = false;
    /**
     * Set either from each UpdateRenderingW call or by forceVideoAngle; RenderFrameW uses it to
     * choose portrait or landscape floating layout.
     */
    private static int latest_angle = 0;
    private static String latest_active_marker_original_id = "";
    /**
     * Holds the "<id>_<patternCode>" key of the last tracked marker and survives loss of tracking,
     * so floating mode can keep drawing that marker's scene.
     */
    private static String latest_active_marker = "";
    /**
     * Cleared on every tracked frame and set again by PauseAllVideosExcept to the scene whose
     * video it keeps; in floating mode it is dropped once that video stops playing.
     */
    private static boolean latest_marker_has_video = false;
    private static String latest_marker_video = "";

    /**
     * Shared animation state; RenderFrameW writes its marker, scene and matrix fields while
     * holding _marker_mutex.
     */
    private static VideoAnimStateMachine latest_videoanimstatemachine = new VideoAnimStateMachine();

    public static void SetRenderingManager(RenderingManager renderingManager) {
        _renderingManager = renderingManager;
    }

    public static void SetPointerToMainActivity(Activity mainActivity) {
        _pointerToMainActivity = mainActivity;
    }

    public static void ResetVideoStatus() {
        do_reset = true;
    }


    /**
     * Native rendering is set up again before ReloadAllVideos, so each video asks for its external
     * texture id only after that setup.
     */
    public static void InitRenderingW() {
        InitRendering(ARNativeWrapper.ProjectionMatrix());
        ReloadAllVideos();
    }

    public static void UpdateRenderingW(int cameraWidth, int cameraHeight, int screenWidth, int screenHeight, int viewportWidth, int viewportHeight, int angle) {
        latest_angle = angle;
        // Each video gets a chance to reload before the native side updates sizes and orientation.
        for (Video asset : VideoAssets.values()) {
            asset.checkReload();
        }
        UpdateRendering(cameraWidth, cameraHeight, screenWidth, screenHeight, viewportWidth, viewportHeight, angle);
    }

    /**
     * The native side builds the matrix from the fields of view; it is read back into the
     * inherited _projectionMatrix and pushed to the renderer.
     */
    public static synchronized void InitProjectionMatrix(float fovx, float fovy) {
        SetProjectionMatrix(fovx, fovy);
        _projectionMatrix = GetProjectionMatrix();
        UpdateProjectionMatrix(_projectionMatrix);
        UpdateRendering2();
    }

    /**
     * Same sequence as the field-of-view overload, but the matrix is built from focal lengths and
     * principal point.
     */
    public static synchronized void InitProjectionMatrix(float fx, float fy, float cx, float cy) {
        SetProjectionMatrix2(fx, fy, cx, cy);
        _projectionMatrix = GetProjectionMatrix();
        UpdateProjectionMatrix(_projectionMatrix);
        UpdateRendering2();
    }

    public static void EnableFloatingVideo(boolean val) {
        floating_video_enabled = val;
    }

    public static void forceVideoAngle(int val) {
        latest_angle = val;
    }


    public static void RenderFrameW() {
        for (Video asset : VideoAssets.values()) {
            asset.update();
            // Each video's status is one 12-byte little-endian record of three ints: status code,
            // width and height. A video with no player is reported as code 5 with a 0 x 0 size.
            ByteBuffer buffer = ByteBuffer.allocate(3 * 4).order(ByteOrder.LITTLE_ENDIAN); //4 is the integer size in Java.
            if (asset.getVideo() == null) {
                buffer.putInt(5);
                buffer.putInt(0);
                buffer.putInt(0);
                SetVideoStatus(asset.mVideoID, buffer.array());
                continue;
            }
            buffer.putInt(asset.getVideo().getStatus().getNumericType());
            buffer.putInt(asset.getVideo().getVideoWidth());
            buffer.putInt(asset.getVideo().getVideoHeight());
            SetVideoStatus(asset.mVideoID, buffer.array());
        }

        boolean tracking = false;
        String cmarker_id = "";
        // Tracking state, current marker, scene extent and model-view matrix are read under the
        // same lock, so they all describe one detection.
        synchronized (_marker_mutex) {
            tracking = IsTracking();
            latest_videoanimstatemachine.m_screen_angle = latest_angle;
            if (tracking) {
                UpdateModelViewMatrix();

                // The extent is read as {minX, maxX, minY, maxY}: for {-2, 4, 0, 6} the scene is 6
                // wide and 6 high, centred at (1, 3).
                float scene_extent[] = GetSceneExtent();

                Marker mk = CurrentMarker();
                // Builds the combined key the native scene uses, for example marker "m1" with
                // pattern code 7 gives "m1_7".
                cmarker_id = mk.getId() + "_" + Integer.toString(mk.getPatternCode());
                latest_active_marker_original_id = mk.getId();
                latest_active_marker = cmarker_id;

                latest_videoanimstatemachine.m_marker_w = mk.getWidth();
                latest_videoanimstatemachine.m_marker_h = mk.getHeight();
                latest_videoanimstatemachine.m_scene_w = (scene_extent[1] - scene_extent[0]);
                latest_videoanimstatemachine.m_scene_h = (scene_extent[3] - scene_extent[2]);
                latest_videoanimstatemachine.m_scene_cx = ((scene_extent[1] + scene_extent[0]) / 2.0f);
                latest_videoanimstatemachine.m_scene_cy = ((scene_extent[3] + scene_extent[2]) / 2.0f);

                latest_videoanimstatemachine.m_latest_tracked_mv = ModelViewMatrix();

                if (mk == null) tracking = false;
                // Without a model-view matrix the frame is drawn as not tracking, and the identity
                // matrix keeps the state machine supplied with a valid matrix.
                if (latest_videoanimstatemachine.m_latest_tracked_mv == null) {
                    tracking = false;
                    latest_videoanimstatemachine.m_latest_tracked_mv = eye4x4();
                }

                // Cleared every tracked frame; PauseAllVideosExcept restores them when the
                // marker's scene keeps a video.
                latest_marker_has_video = false;
                latest_marker_video = "";
                latest_videoanimstatemachine.gotoState(VideoAnimStateMachine.TRACKING);
            } else {
                if (floating_video_enabled) {
                    // Angles 90 and 270 select PORTRAIT; 0, 180 and any other value select
                    // LANDSCAPE.
                    if (latest_angle == 90)
                        latest_videoanimstatemachine.gotoState(VideoAnimStateMachine.PORTRAIT);
                    else if (latest_angle == 180)
                        latest_videoanimstatemachine.gotoState(VideoAnimStateMachine.LANDSCAPE);
                    else if (latest_angle == 270)
                        latest_videoanimstatemachine.gotoState(VideoAnimStateMachine.PORTRAIT);
                    else
                        latest_videoanimstatemachine.gotoState(VideoAnimStateMachine.LANDSCAPE);
                    // If the remembered scene's video is no longer playing, the floating frame
                    // falls back to rendering without a marker.
                    if (latest_marker_has_video && !latest_marker_video.isEmpty()) {
                        for (Video asset : VideoAssets.values()) {
                            if (asset.mSceneID.compareTo(latest_marker_video) == 0) {
                                if (!asset.isVideoPlaying()) {
                                    //The video was not detected as playing.
                                    latest_marker_has_video = false;
                                }
                            }
                        }
                    }

                }
            }

            // Advanced by a fixed 0.03 on every call, whether or not tracking or floating video is
            // active.
            latest_videoanimstatemachine.update(0.03f);
        }

        // Three outcomes: tracking draws the current marker; floating mode draws the remembered
        // marker only while its video plays; otherwise the frame is inactive with -1 sizes. All
        // three use the state machine's current matrix.
        if (tracking)
            RenderFrame(true, cmarker_id, latest_videoanimstatemachine.m_marker_w, latest_videoanimstatemachine.m_marker_h, latest_videoanimstatemachine.m_current_mv);
        else if (floating_video_enabled) {
            if (latest_active_marker.isEmpty() || !latest_marker_has_video) {
                RenderFrame(false, "", -1, -1, latest_videoanimstatemachine.m_current_mv);
            } else {
                RenderFrame(true, latest_active_marker, latest_videoanimstatemachine.m_marker_w, latest_videoanimstatemachine.m_marker_h, latest_videoanimstatemachine.m_current_mv);
            }
        } else
            RenderFrame(false, "", -1, -1, latest_videoanimstatemachine.m_current_mv);
    }

    /**
     * Plays every video whose scene matches the marker's scene; a marker without scene info does
     * nothing.
     */
    public static void PlayVideo(String markerId, int patternCode) {
        SceneInfo sceneInfo = _renderingManager.GetSceneInfo(markerId, patternCode);
        if (sceneInfo != null) {
            String sceneId = sceneInfo.getSceneId();

            for (Video asset : VideoAssets.values()) {

                if (asset.mSceneID.compareTo(sceneId) == 0) {
                    asset.play(false);
                }
            }
        }

    }

    public static void PauseVideo(String markerId, int patternCode) {
        SceneInfo sceneInfo = _renderingManager.GetSceneInfo(markerId, patternCode);
        if (sceneInfo != null) {
            // Videos are paused only while no marker is tracked.
            if (!IsTracking()) {
                String sceneId = sceneInfo.getSceneId();

                for (Video asset : VideoAssets.values()) {

                    if (asset.mSceneID.compareTo(sceneId) == 0) {
                        asset.pause_video();
                    }
                }
            }
        }

    }

    public static void GetSceneInfo(String markerId) {
        // "a_b" is looked up whole with pattern code -1; "a_b_12" is looked up as "a_b" with code
        // 12, decoded by Integer.decode so hex like "0x0C" also works. The scene is registered
        // natively under the full markerId either way.
        String[] rest = markerId.split("_");
        if (rest.length == 2) {
            // No patterncode in markerId
            final SceneInfo sceneInfo = _renderingManager.GetSceneInfo(markerId, -1);
            if (sceneInfo != null) {
                AddSceneInfo(markerId,
                        sceneInfo.getSceneId(),
                        sceneInfo.getSceneScriptContent(),
                        sceneInfo.getRecognitionLinkedContentId(),
                        sceneInfo.getRecognitionLinkedContentTable(),
                        sceneInfo.isRecognitionOnly());
            }
        } else {
            // It has a patterncode
            final SceneInfo sceneInfo = _renderingManager.GetSceneInfo(rest[0] + "_" + rest[1], Integer.decode(rest[2]));
            if (sceneInfo != null) {
                AddSceneInfo(markerId,
                        sceneInfo.getSceneId(),
                        sceneInfo.getSceneScriptContent(),
                        sceneInfo.getRecognitionLinkedContentId(),
                        sceneInfo.getRecognitionLinkedContentTable(),
                        sceneInfo.isRecognitionOnly());
            }
        }
    }

    public static void GetMediaFile(String Id, String mediaElementId, String sceneOwner) {
        String mediaElementFileName = _renderingManager.getMediaFilePath(mediaElementId);
        // When the manager has no file for the media element, no 3D object is created.
        if (mediaElementFileName != null) {
            Create3DObject(Id, mediaElementFileName, sceneOwner);
        }
    }

    public static void SceneLoaded() {
        // SceneRenderReady is posted to run on the activity's UI thread rather than the calling
        // thread.
        _pointerToMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _renderingManager.SceneRenderReady();
            }
        });
    }

    public static void TooMuchRAM(final String ArTarget) {
        _renderingManager.TooMuchRAM(ArTarget);
    }

    public static void VideoCreated(String scene_id, String Id, String data, String media_id, boolean play) {
        // The texture id comes from native before the video is initialised; assets are keyed by
        // Id, so a repeated Id replaces the earlier video, which is closed.
        int t = GetExternTextureID(Id);
        Video new_video = new Video();
        new_video.init(media_id, data, _pointerToMainActivity, t);
        new_video.setData(0, play);
        new_video.createVideoSurface();
        new_video.mVideoID = Id;
        new_video.mSceneID = scene_id;

        Video previous = VideoAssets.put(new_video.mVideoID, new_video);
        if (previous != null)
            previous.close();
    }

    /**
     * Synchronized on the class, like the other bulk video methods, so they do not overlap one
     * another.
     */
    public static synchronized void FullPauseAllVideos() {
        for (Video asset : VideoAssets.values()) {
            asset.pause();
        }
    }

    /**
     * Videos of other scenes are paused. A matching video is resumed only while tracking, not
     * already playing and not at its end, so a finished video is not restarted. Its scene is
     * remembered for floating mode.
     */
    public static synchronized void PauseAllVideosExcept(String sceneId) {
        int i = 0;
        for (Video asset : VideoAssets.values()) {
            if (asset.mSceneID.compareTo(sceneId) != 0) {
                asset.pause_video();
            } else {
                if (IsTracking() && !asset.isVideoPlaying() && !asset.ReachedEnd())
                    asset.play(false);

                latest_marker_has_video = true;
                latest_marker_video = sceneId;
            }
            i++;
        }
    }

    public static synchronized void PauseAllVideos() {
        for (Video asset : VideoAssets.values()) {
            asset.pause_video();
        }
    }

    public static synchronized void StopAllVideos2() {
        for (Video asset : VideoAssets.values()) {
            asset.stop();
        }
    }

    /**
     * Ends only when no video is playing or still loading; with no videos at all it returns true.
     * The argument does not affect the result.
     */
    public static boolean HasSceneAnimationEnded(int active_scene2) {

        int kvideo = active_scene2;

        for (Video asset : VideoAssets.values()) {
            kvideo++;
            if (asset.isVideoPlayingorNotReady())
                return false;
        }

        return true;
    }

    /**
     * Each video gets a new external texture id and is reset with its stored media id and URL,
     * then marked for loading on a new surface.
     */
    public static synchronized void ReloadAllVideos() {
        for (Video asset : VideoAssets.values()) {
            asset.setGLTexture(GetExternTextureID(asset.mVideoID));
            asset.reset(asset.mMediaId, asset.mMediaUrl);

            asset.mLoadRequested = true;
            asset.createVideoSurface();
        }
    }

    /**
     * Videos are paused before being closed; their entries stay in VideoAssets.
     */
    public static synchronized void StopAllVideos() {
        for (Video asset : VideoAssets.values()) {
            asset.pause_video();
            asset.close();
        }
    }

    public static void SceneCommand(final String cmd_string, final String cmd_data) {
        // Every scene command reaches the manager as a Click event.
        _renderingManager.arEventHandler(cmd_string, RenderingManager.ArEventType.Click, cmd_data);
    }

    public static boolean IsSceneReady(String marker_id, int pattern_code) {
        String cmarker_id = marker_id + "_" + Integer.toString(pattern_code);
        String scenevideos = IsRenderingMarkerScene(cmarker_id);
        // The native reply looks like "true|m1|m2": the first token is scene readiness and the
        // rest are media ids. Pattern.quote is needed because "|" means alternation in a regex.
        String[] tokens = scenevideos.split(Pattern.quote("|"));
        boolean ret = false;

        if (tokens[0].compareTo("true") == 0) {
            ret = true;
        } else {
            ret = false;
        }

        // Any listed media whose video is playing or not ready makes the scene not ready, so
        // "true|m1" with m1 still loading returns false.
        for (int i = 1; i < tokens.length; i++) {
            for (Iterator<Map.Entry<String, Video>> it = VideoAssets.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Video> pair = it.next();
                Video v = pair.getValue();
                if (v != null) {
                    if (v.mMediaId.compareTo(tokens[i]) == 0) {
                        if (v.isVideoPlayingorNotReady())
                            ret = false;
                    }
                }
                if (v == null) {
                    ret = false; //if any of the videos are not loaded yet, we can assume the scene is not ready.
                }
            }
        }
        return ret;
    }

    //C++ methods
    public static native String ProcessTouchEvent(String touchType, float[] points);

    public static native void AddSceneInfo(String markerId, String sceneId, String sceneData, int recognitionLinkedContentId, String recognitionLinkedContentTable, boolean recognitionOnly);

    public static native void Create3DObject(String objectName, String fileName, String embeddedData);

    public static native void MarkerFound(String markerId);

    public static native void ClearRAM();

    public static native void SetFreeRAM(long bytes);

    /**
     * Gives the texture id for a video id; VideoCreated and ReloadAllVideos bind players to it.
     */
    public static native int GetExternTextureID(String video_id);

    public static native float [] GetSceneExtent();

    public static native void InitRendering(float[] projMatrix);

    public static native void UpdateRendering(int cam_width, int cam_height, int screen_w, int screen_h, int view_w, int view_h, int angle);

    public static native void UpdateRendering2();

    public static native void SetupRendering(int sceneInfoEventMinIntervalMillisecs, String appDataPath, long maxRAM);

    public static native void UpdateProjectionMatrix(final float[] projectionMatrix);

    /**
     * Takes the 12-byte status record built in RenderFrameW.
     */
    public static native void SetVideoStatus(String video_id, byte data[]);

    /**
     * The sizes are -1 and the marker key empty when no marker scene is drawn.
     */
    public static native void RenderFrame(boolean active, String cmarker_id, float w, float h, float[] extmv);

    public static native void ResetRendering();

    public static native String GetVideoId(String video_id);

    public static native String IsRenderingMarkerScene(String markerId);

    public static native int GetOpenGlEsVersionNative();

}
