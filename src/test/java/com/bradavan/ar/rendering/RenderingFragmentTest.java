/*
 * Hosts a RenderingFragment in the base Activity and runs it through resume and pause. On resume
 * it copies the app's packaged assets into the app data path and lays a BradavanTextureView over
 * its view as the last child. It accepts touches and plays renderer-created videos. Pausing stops
 * those videos and removes that top view. The packaged assets come from a zip built here and
 * registered with the Activity's AssetManager. Licensed.arrayBackedFrames is applied to the
 * fragment before it resumes.
 */
package com.bradavan.ar.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.bradavan.ar.recognition.Licensed;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.rendering.video.TexturePlayback;
import com.bradavan.ar.rendering.video.Video;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** RenderingFragment in an Activity. */
public class RenderingFragmentTest extends RenderingTestBase {

    @Test
    public void fragmentLaysRendererOverCameraAndStopsVideosOnPause() throws Exception {
        // A back camera with orientation 90 is registered as camera 0, so the fragment has a
        // camera to open on resume.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // the app's assets: a package holding assets/<folder>/...
        File apk = _tmp.newFile("app.apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        // The first "assets/" is the package's asset root; the next segment is the folder under
        // it. Each entry is copied to the app data path without that root, as the checks below
        // show. Each entry's bytes are its own name.
        String[] entries = {"assets/assets/scene.js", "assets/media/v1", "assets/files/font"};
        for (String entry : entries) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(entry.getBytes());
        }
        zip.close();
        // addAssetPath is not public API, so it is reached by reflection to add the zip to the
        // Activity's assets.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(_activity.getAssets(), apk.getPath());
        RenderingFragment fragment = new RenderingFragment();
        // commitNow attaches the fragment at once, so its view exists before the controller
        // resumes the Activity.
        _activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Licensed.arrayBackedFrames(fragment);
        _controller.resume();

        assertFalse(_activity.isFinishing());
        String appData = RecognitionManager.getAppDataPath(_activity);
        assertTrue(new File(appData + "assets/scene.js").isFile());
        assertTrue(new File(appData + "media/v1").isFile());
        assertTrue(new File(appData + "files/font").isFile());
        ViewGroup view = (ViewGroup) fragment.getView();
        // The renderer's texture view is the topmost child, drawn over whatever else the fragment
        // view holds.
        assertTrue(view.getChildAt(view.getChildCount() - 1) instanceof BradavanTextureView);
        fragment.SetFreeRAM(1 << 20);
        fragment.StopImageProcessing();
        fragment.StartImageProcessing();
        // touches on the fragment view go to the renderer
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));

        // the renderer creates a video on its texture; it plays until the fragment pauses
        RenderingNativeWrapper.VideoCreated("scene1", "video1", videoFile("movie1"), "movie1", true);
        idle();
        Video video = RenderingNativeWrapper.VideoAssets.get("video1");
        // With the play flag true the video plays as soon as it is created on the renderer's
        // texture.
        assertEquals(TexturePlayback.MEDIA_STATE.PLAYING, video.getVideo().getStatus());

        _controller.pause();
        // Pausing the Activity stops the video and takes the texture view off the top of the
        // fragment view.
        assertEquals(TexturePlayback.MEDIA_STATE.STOPPED, video.getVideo().getStatus());
        assertFalse(view.getChildAt(view.getChildCount() - 1) instanceof BradavanTextureView);
    }
}
