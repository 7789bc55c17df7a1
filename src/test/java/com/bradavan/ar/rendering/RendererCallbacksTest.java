/*
 * Drives RenderingNativeWrapper's static callbacks the way the native renderer calls them. Each
 * test then checks that the calls reach the base class's Listener and change the status of the
 * Video registered in RenderingNativeWrapper.VideoAssets. setUp writes one cloud marker with a
 * single scene and asks the manager for it, so calls that name "cat_m1" find that scene. It also
 * keeps every MediaPlayer Robolectric creates from then on, so a test can fire errors on the
 * player behind a video. The main looper is idled after each step whose work is queued there.
 */
package com.bradavan.ar.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.bradavan.ar.rendering.video.TexturePlayback.MEDIA_STATE;
import com.bradavan.ar.rendering.video.Video;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** The renderer's callbacks, called here as the native renderer calls them. */
public class RendererCallbacksTest extends RenderingTestBase {

    /**
     * Last MediaPlayer Robolectric created; the create listener in setUp sets it, and a test uses
     * its shadow to raise a playback error.
     */
    private MediaPlayer _player;

    @Before
    public void setUp() throws Exception {
        super.setUp();
        marker("cat_m1", false, scene("s1", 0, true, 1, "show v1"));
        // Loads the scene of cat_m1 with -1 as the pattern code, as every renderer call in these
        // tests passes it; idling lets the load finish before any video is created.
        startManager().GetSceneInfo("cat_m1", -1);
        idle();
        // Set after the manager has started, so the captured player is the one created for the
        // video.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                _player = player;
            }
        });
    }

    private Video createVideo(boolean play) throws Exception {
        // The play flag decides the first status: false leaves the video READY, true starts it
        // PLAYING. The file is the one-second clip from videoFile.
        RenderingNativeWrapper.VideoCreated("s1", "video1", videoFile("v1"), "v1", play);
        idle();
        return RenderingNativeWrapper.VideoAssets.get("video1");
    }

    @Test
    public void rendererCallbacksReachTheAppAndDriveTheSceneVideos() throws Exception {
        RenderingNativeWrapper.SceneCommand("button1", "open");
        assertEquals("button1 Click open", _listener.event);
        RenderingNativeWrapper.SceneLoaded();
        idle();
        assertTrue(_listener.renderReady);
        RenderingNativeWrapper.TooMuchRAM("s1");
        assertEquals("s1", _listener.tooMuchRAM);

        Video video = createVideo(false);
        assertEquals(MEDIA_STATE.READY, video.getVideo().getStatus());
        // A video that is ready but not playing counts as an ended animation; once it plays, the
        // same call answers false.
        assertTrue(RenderingNativeWrapper.HasSceneAnimationEnded(0));
        RenderingNativeWrapper.PlayVideo("cat_m1", -1);
        assertEquals(MEDIA_STATE.PLAYING, video.getVideo().getStatus());
        assertFalse(RenderingNativeWrapper.HasSceneAnimationEnded(0));
        RenderingNativeWrapper.PauseVideo("cat_m1", -1);
        assertEquals(MEDIA_STATE.PAUSED, video.getVideo().getStatus());
        RenderingNativeWrapper.PlayVideo("cat_m1", -1);
        // Playing again first means StopAllVideos2 acts on a playing video rather than a paused
        // one.
        RenderingNativeWrapper.StopAllVideos2();
        assertEquals(MEDIA_STATE.STOPPED, video.getVideo().getStatus());
        // a new GL context: the video is rebuilt on its new texture
        RenderingNativeWrapper.ReloadAllVideos();
        idle();
        assertEquals(MEDIA_STATE.READY, video.getVideo().getStatus());
        // frames while no marker is tracked, the floating video on
        RenderingNativeWrapper.EnableFloatingVideo(true);
        RenderingNativeWrapper.RenderFrameW();
        RenderingNativeWrapper.EnableFloatingVideo(false);
        assertFalse(RenderingNativeWrapper.IsSceneReady("cat_m1", -1));
        video.play(true);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unloadedVideoIsReloadedWhereItWasOnTheNextFrame() throws Exception {
        Video video = createVideo(true);
        // Plays 300 ms of the one-second clip, so 300 is the position the reload must restore.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        RenderingNativeWrapper.FullPauseAllVideos();
        assertEquals(MEDIA_STATE.NOT_READY, video.getVideo().getStatus());
        // After the full pause the video is NOT_READY. The next rendering update rebuilds it, and
        // it resumes PLAYING at 300 ms, not from the start.
        RenderingNativeWrapper.UpdateRenderingW(640, 480, 480, 800, 480, 800, 90);
        idle();
        assertEquals(MEDIA_STATE.PLAYING, video.getVideo().getStatus());
        assertEquals(300, video.getVideo().getCurrentPosition());
    }

    @Test
    public void endedVideoRestartsAndFailedVideoReloads() throws Exception {
        Video video = createVideo(true);
        // Two seconds are longer than the 1000 ms duration given in videoFile, so playback has
        // reached the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(video.ReachedEnd());
        assertTrue(RenderingNativeWrapper.HasSceneAnimationEnded(0));
        // Playing an ended video restarts it at position 0.
        video.play(false);
        assertEquals(MEDIA_STATE.PLAYING, video.getVideo().getStatus());
        assertEquals(0, video.getVideo().getCurrentPosition());

        // The error listener of the shadow puts the video in ERROR; a later play reloads it and
        // ends PLAYING after idling.
        shadowOf(_player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(MEDIA_STATE.ERROR, video.getVideo().getStatus());
        video.play(false);
        idle();
        assertEquals(MEDIA_STATE.PLAYING, video.getVideo().getStatus());
    }
}
