/*
 * Robolectric tests of RecognitionFragment in a plain Activity, with RecognitionManager's static
 * state set through Licensed. Each test sets the check first, builds the Activity, adds the
 * fragment with commitNow and then drives the lifecycle. ARNativeWrapper's static calls serve both
 * to raise engine callbacks and to read the frame the engine received. The tests check that a
 * refused check finishes the Activity and that a second Activity's listener hears the engine. They
 * also check that changed options outlive pause and resume, and how the camera is opened, fed,
 * configured and released.
 */
package com.bradavan.ar.recognition;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * RecognitionFragment in an Activity. Android backs direct ByteBuffers with arrays,
 * the JVM does not: with the fragment's own buffers initCamera stops at array() here, just before
 * the two callback buffers are queued. Where a test goes on to frames, it gives the fragment
 * array-backed buffers of the same size, as Android's are.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognitionFragmentTest {

    /**
     * The check flags are static and would carry into the next test, so every test ends behind a
     * refused check.
     */
    @After
    public void tearDown() throws Exception {
        Licensed.behindCheck(false);
    }

    /**
     * commitNow attaches the fragment at once, so its lifecycle catches up with the Activity's
     * state before this returns.
     */
    private static RecognitionFragment addFragment(Activity activity) {
        RecognitionFragment fragment = new RecognitionFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** Resumes the Activity; the fragment's initCamera stops at array() on this host. */
    private static void resume(ActivityController<Activity> controller) {
        try {
            controller.resume();
            fail("initCamera passed ByteBuffer.array() on the JVM");
        } catch (UnsupportedOperationException e) {
            // Frame 0 of the trace is where the exception was thrown; frame 1 is its caller, which
            // must be initCamera.
            assertEquals("initCamera", e.getStackTrace()[1].getMethodName());
        }
    }

    /** Adds the fragment, gives it array-backed buffers of the same size, and resumes. */
    private static RecognitionFragment resumedWithArrayBuffers(ActivityController<Activity> controller) {
        RecognitionFragment fragment = addFragment(controller.get());
        // The swap must come after the fragment has allocated its buffers, so their sizes can be
        // copied, and before resume opens the camera and queues them.
        Licensed.arrayBackedFrames(fragment);
        controller.resume();
        return fragment;
    }

    @Test
    public void refusedLicenceFinishesTheActivity() throws Exception {
        Licensed.behindCheck(false);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        addFragment(activity);
        // With the check refused, only adding the fragment is needed for the Activity to finish;
        // the native flag stays false.
        assertTrue(activity.isFinishing());
        assertFalse(RecognitionManager.NativeWrapperInitialized);
    }

    /** A continuous recognition for a listener that reports no connection: a GLOBAL "not found" is heard at once. */
    private static RecognitionManagerTest.Listener startOffline(RecognitionFragment fragment, RecognitionOptions.RecognitionStorage storage) {
        RecognitionManagerTest.Listener listener = new RecognitionManagerTest.Listener();
        listener.online = false;
        fragment.startRecognition(new RecognitionOptions(storage, RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN, null), listener);
        return listener;
    }

    @Test
    public void aSecondActivityHearsTheEngine() throws Exception {
        Licensed.behindCheck(true);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        startOffline(addFragment(first.get()), RecognitionOptions.RecognitionStorage.GLOBAL);
        // The first fragment's Activity is stopped and destroyed before the second fragment starts
        // its own recognition.
        first.stop().destroy();

        Activity second = Robolectric.buildActivity(Activity.class).create().start().get();
        RecognitionManagerTest.Listener listener = startOffline(addFragment(second), RecognitionOptions.RecognitionStorage.GLOBAL);
        ARNativeWrapper.LocalMarkerNotFound();
        // Only the listener of the live fragment hears the event, and it hears exactly one.
        assertEquals("[internetConnectionNeeded]", listener.events.toString());
    }

    @Test
    public void changedOptionsAreKeptOverPauseAndResume() throws Exception {
        Licensed.behindCheck(true);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start();
        RecognitionFragment fragment = resumedWithArrayBuffers(controller);
        RecognitionManagerTest.Listener listener = startOffline(fragment, RecognitionOptions.RecognitionStorage.LOCAL);
        // The recognition started as LOCAL is switched to GLOBAL before the pause.
        fragment.changeRecognitionOptions(new RecognitionOptions(RecognitionOptions.RecognitionStorage.GLOBAL,
                RecognitionOptions.RecognitionMode.TAP_TO_SCAN, null));
        controller.pause().resume();

        ARNativeWrapper.LocalMarkerNotFound();
        // A GLOBAL scan reports internetConnectionNeeded at once, so hearing it after the resume
        // shows the changed options were kept.
        assertEquals("[internetConnectionNeeded]", listener.events.toString());
    }

    @Test
    public void cameraOpensOnResumeTakesFramesAndIsReleasedOnPause() throws Exception {
        Licensed.behindCheck(true);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start();
        RecognitionFragment fragment = resumedWithArrayBuffers(controller);
        assertFalse(controller.get().isFinishing());
        assertNotNull(fragment._recognitionManager);
        // One 640 x 480 frame at 12 bits per pixel: 307200 * 3 / 2 = 460800 bytes.
        assertEquals(640 * 480 * 3 / 2, fragment._frameData[1].capacity());
        Camera camera = fragment._camera;
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(2, shadowOf(camera).getAddedCallbackBuffers().size());
        // The second queued callback buffer is the backing array of the fragment's second frame
        // buffer.
        assertSame(fragment._frameData[1].array(), shadowOf(camera).getAddedCallbackBuffers().get(1));
        Camera.Parameters params = camera.getParameters();
        int[] fps = new int[2];
        params.getPreviewFpsRange(fps);
        // Robolectric's camera offers (15000,15000) and (10000,30000): the highest maximum wins
        assertArrayEquals(new int[]{10000, 30000}, fps);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params.getFocusMode());
        assertEquals(640, params.getPreviewSize().width);
        assertEquals(480, params.getPreviewSize().height);
        // The projection matrix is a 4 x 4 matrix stored as 16 floats.
        assertEquals(16, RecognitionFragment.getCurrentProjectionMatrix().length);

        // the camera hands each frame through the callback: the engine gets it, the camera its buffer
        shadowOf(camera).invokePreviewCallback(fragment._frameData[0].array());
        shadowOf(camera).invokePreviewCallback(fragment._frameData[1].array());
        assertEquals(2, fragment.frames);
        // Each frame's buffer is handed back to the camera, so the queue record grows from 2 to 4.
        assertEquals(4, shadowOf(camera).getAddedCallbackBuffers().size());
        // The engine reports the full 460800-byte frame.
        assertEquals(640 * 480 * 3 / 2, ARNativeWrapper.UpdateServerBuffer());

        controller.pause();
        // The local reference outlives the null field, so the release can still be checked.
        assertNull(fragment._camera);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void aFrameAfterAnOddCountAndAResumeIsReadFromTheBufferFilled() throws Exception {
        Licensed.behindCheck(true);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start();
        RecognitionFragment fragment = resumedWithArrayBuffers(controller);
        // One frame is taken before the pause, leaving the frame count at 1.
        shadowOf(fragment._camera).invokePreviewCallback(fragment._frameData[0].array());
        controller.pause().resume();
        // the buffers are queued again from buffer 0, which the camera fills first
        fragment._frameData[0].put(0, (byte) 7);
        shadowOf(fragment._camera).invokePreviewCallback(fragment._frameData[0].array());
        ARNativeWrapper.UpdateServerBuffer();
        // Byte 0 of the engine's buffer is 7, so the frame was read from buffer 0.
        assertEquals(7, ARNativeWrapper.GetServerBuffer().get(0));
    }

    @Test
    public void torchFocusModesAndRenderingBuffer() throws Exception {
        Licensed.behindCheck(true);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start();
        RecognitionFragment fragment = addFragment(controller.get());
        // With no camera open yet, the torch cannot be enabled and the focus mode is empty.
        assertFalse(fragment.enableTorch());
        assertEquals("", fragment.getFocusMode());
        // a mode set while the camera is closed is applied when it opens, if supported
        fragment.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
        // The camera is open with its parameters set before initCamera stops at array(), so the
        // pending mode has already been checked.
        resume(controller);
        Camera.Parameters params = fragment._camera.getParameters();
        // INFINITY is not supported, so the fragment falls back to AUTO.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, fragment.getFocusMode());

        // Robolectric's camera has no torch
        assertFalse(fragment.enableTorch());
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        // Each torch call returns true only when it changes the state: the first enable is true
        // and a repeat is false, and the same holds for disable.
        assertTrue(fragment.enableTorch());
        assertFalse(fragment.enableTorch());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
        assertTrue(fragment.disableTorch());
        assertFalse(fragment.disableTorch());

        shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_MACRO);
        fragment.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
        assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, fragment.getFocusMode());
        // Changing the focus mode leaves the preview running.
        assertTrue(shadowOf(fragment._camera).isPreviewing());
        fragment.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
        // An unsupported mode is refused and the current MACRO mode is kept.
        assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, fragment.getFocusMode());

        assertNull(fragment.GetRenderingBuffer());
        fragment.AllocateRenderingBuffer();
        // 640 * 480 pixels at 4 bytes each gives a 1228800-byte rendering buffer, which exists
        // only after AllocateRenderingBuffer.
        assertEquals(640 * 480 * 4, fragment.GetRenderingBuffer().capacity());
        fragment.UpdateCameraTexture();
    }
}
