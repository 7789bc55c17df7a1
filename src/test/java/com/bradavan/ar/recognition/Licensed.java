package com.bradavan.ar.recognition;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

/**
 * Leaves RecognitionManager's static state as a passed licence check leaves it, so that tests
 * begin behind the check; the native stand-in itself always refuses.
 */
public class Licensed {

    public static void behindCheck(boolean passed) throws Exception {
        RecognitionManager.NativeWrapperInitialized = passed;
        set("LicenceChecked", passed);
        set("LastValidFrame", passed ? ARNativeWrapper.GetServerBuffer() : null);
        set("ImageDescriptor", passed ? new StringBuilder(ARNativeWrapper.CameraWidth() * ARNativeWrapper.CameraHeight() * 2) : null);
    }

    /** A manager created behind the check; it registers itself with the engine. */
    public static RecognitionManager manager(Activity activity) throws Exception {
        behindCheck(true);
        return new RecognitionManager(activity, activity.getAssets());
    }

    /**
     * Android backs direct ByteBuffers with arrays, the JVM does not: gives the fragment
     * array-backed frame buffers of the same size, as Android's are, before its camera opens.
     */
    public static void arrayBackedFrames(RecognitionFragment fragment) {
        fragment._frameData[0] = ByteBuffer.allocate(fragment._frameData[0].capacity());
        fragment._frameData[1] = ByteBuffer.allocate(fragment._frameData[1].capacity());
    }

    /** Runs the main looper until the condition holds (AsyncTasks work on real threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /** Gives a background task that should change nothing the time to have done so. */
    public static void settle() throws Exception {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void set(String name, Object value) throws Exception {
        Field f = RecognitionManager.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
