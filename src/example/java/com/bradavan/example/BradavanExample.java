/*
 * Drives the library end to end inside a Robolectric test and prints each step through say. run
 * registers a back camera and starts a CloudServer over stubs/cloud-records for the recognition
 * and rendering pass. It stops the server in a finally block, then runs the geo and ModalView
 * pass. Each pass first builds an Activity that goes through the licence check, then sets the
 * flags a passed check leaves and builds a second one. Engine and renderer callbacks are made
 * directly through ARNativeWrapper and RenderingNativeWrapper. The main looper is advanced with
 * idle, or polled through await, so the library's posted work runs before the next step.
 */
package com.bradavan.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bradavan.ar.geo.GeoActivity;
import com.bradavan.ar.geo.GeoElement;
import com.bradavan.ar.geo.GeoFragment;
import com.bradavan.ar.geo.R;
import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.Licensed;
import com.bradavan.ar.recognition.RecognitionFragment;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.data.LocalRecognitionService;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.ar.rendering.IRenderingListener;
import com.bradavan.ar.rendering.RenderingFragment;
import com.bradavan.ar.rendering.RenderingManager;
import com.bradavan.ar.rendering.RenderingNativeWrapper;
import com.bradavan.ar.rendering.data.SceneInfo;
import com.bradavan.stubs.cloud.CloudServer;
import com.bradavan.ui.DeviceOrientation;
import com.bradavan.ui.IModalViewListener;
import com.bradavan.ui.ModalView;
import com.bradavan.ui.ModalViewShowOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The host app's part, run under Robolectric (the host here), printing what the library reports:
 * RenderingFragment with a GLOBAL recognition against the cloud stand-in of stubs/, a GeoActivity
 * with its elements, and a ModalView over it. Where the native engine or renderer would call back,
 * the example makes that call itself, and says so.
 * Run: mvn -q test -Dtest=BradavanExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class BradavanExample {

    /** Descriptor of marker1 in stubs/cloud-records, as the engine would read it from a frame. */
    private static final String MARKER1_FRAME = "ZGVzY3JpcHRvciBvZiBtYXJrZXIgb25l";

    /**
     * Every line of output goes through here with the same prefix, so the example's trace can be
     * picked out of other test output.
     */
    static void say(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void run() throws Exception {
        // the device: a back camera
        Camera.CameraInfo back = new Camera.CameraInfo();
        // CameraTextureView subtracts the display rotation from this value, so at ROTATION_0 the
        // preview is set to (90 - 0 + 360) % 360 = 90 degrees.
        back.orientation = 90;
        // Registered as camera id 0, the id CameraTextureView.getDisplayOrientation reads when a
        // preview starts.
        ShadowCamera.addCameraInfo(0, back);
        CloudServer cloud = CloudServer.start(new File("stubs/cloud-records"));
        // If the recognition pass throws, the server is still stopped, and the geo pass does not
        // run because the exception propagates.
        try {
            recognitionAndRendering(cloud.getUrl());
        } finally {
            cloud.stop();
        }
        // The geo pass needs no cloud server and runs after it has stopped.
        geoAndModalView();
    }

    /** What the app's connectivity check answers. */
    private static boolean _online = true;
    /**
     * Set by the listener's cloudMarkerNotFound callback, and polled by recognitionAndRendering to
     * wait for the cloud's answer on the unknown frame.
     */
    private static boolean _cloudMarkerNotFound;

    /**
     * One listener serves the whole run: each callback only prints what it received, except
     * cloudMarkerNotFound, which also sets _cloudMarkerNotFound.
     */
    private static final IRenderingListener LISTENER = new IRenderingListener() {
        public boolean isConnectionAvailable(Context context) {
            // Reads _online on each call, so switching it to false later in
            // recognitionAndRendering changes the answer for every check made after that.
            return _online;
        }
        public void ARLogoFound(String markerId, int patternCode) { say("listener: ARLogoFound " + markerId + " code " + patternCode); }
        public void markerFound(Marker m) {
            say("listener: markerFound " + m.getId() + ", custom data " + m.getCustomData() + ", database " + m.getDatabase().getCode());
        }
        public void markerTrackingLost(String markerId) { say("listener: markerTrackingLost " + markerId); }
        public void executingCloudSearch() { say("listener: executingCloudSearch"); }
        public void cloudMarkerNotFound() {
            say("listener: cloudMarkerNotFound");
            _cloudMarkerNotFound = true;
        }
        public void markerNotFound() { say("listener: markerNotFound"); }
        public void internetConnectionNeeded() { say("listener: internetConnectionNeeded"); }
        public void arEventHandler(String senderId, RenderingManager.ArEventType eventType, String eventArgument) {
            say("listener: arEventHandler " + senderId + " " + eventType + " " + eventArgument);
        }
        public void sceneInfoLoaded(SceneInfo scene) {
            say("listener: sceneInfoLoaded " + scene.getSceneId() + ", script \"" + scene.getSceneScriptContent() + "\"");
        }
        public void tooMuchRAM(String sceneId) { say("listener: tooMuchRAM " + sceneId); }
        public void sceneEngineToUpdate() { say("listener: sceneEngineToUpdate"); }
        public void sceneRenderReady() { say("listener: sceneRenderReady"); }
    };

    /**
     * The fragment is added under the Activity's content view with commitNow, so it is attached
     * synchronously; array-backed frames are then set, and only after that is the Activity
     * resumed.
     */
    private static RenderingFragment addRenderingFragment(ActivityController<Activity> controller) throws Exception {
        RenderingFragment fragment = new RenderingFragment();
        controller.get().getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Host difference: the camera gets array-backed frame buffers, as on Android.
        Licensed.arrayBackedFrames(fragment);
        controller.resume();
        return fragment;
    }

    private void recognitionAndRendering(String cloudUrl) throws Exception {
        say("== Recognition and rendering: an Activity adds RenderingFragment");
        // Built before Licensed.behindCheck(true), so its fragment goes through the licence check
        // and the Activity's finishing state is reported.
        ActivityController<Activity> refused = Robolectric.buildActivity(Activity.class).create().start();
        addRenderingFragment(refused);
        say("licence check through the native engine: refused, Activity finishing = " + refused.get().isFinishing());

        // Switched back off at the end of this method; only the second Activity is built while it
        // is on.
        Licensed.behindCheck(true);
        say("-- from here on behind the licence check: RecognitionManager's own flags set as a passed check leaves them");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start();
        RenderingFragment fragment = addRenderingFragment(controller);
        // The RenderingManager is read by reflection from RecognitionFragment's private
        // _recognitionManager field, because the media path lookup below needs it.
        Field manager = RecognitionFragment.class.getDeclaredField("_recognitionManager");
        manager.setAccessible(true);
        final RenderingManager renderingManager = (RenderingManager) manager.get(fragment);
        say("Activity finishing = " + controller.get().isFinishing() + ", camera open, texture view over it");

        // CloudRecognitionInfo is passed as an empty anonymous subclass carrying the server URL
        // and the name catalogue.
        fragment.startRecognition(new RecognitionOptions(RecognitionOptions.RecognitionStorage.GLOBAL,
                RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN, new CloudRecognitionInfo(cloudUrl, "catalogue") { }), LISTENER);
        say("GLOBAL continuous recognition started against " + cloudUrl);

        // A LocalRecognitionService on the same Activity reads the local marker store, so the
        // example can poll for the cloud hit landing there.
        final LocalRecognitionService store = new LocalRecognitionService(controller.get());
        say("engine (called by the example): a frame, nothing found locally");
        // The frame is copied in before LocalMarkerNotFound is reported, the order an engine would
        // use.
        ARNativeWrapper.CopyNewFrame(ByteBuffer.wrap(MARKER1_FRAME.getBytes("US-ASCII")), 0);
        ARNativeWrapper.LocalMarkerNotFound();
        // Polls through Licensed.await until marker1 appears in the local store.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return store.getMarker("marker1") != null;
            }
        });
        say("the cloud hit is stored in the local marker store");

        say("engine (called by the example): the stored marker is found locally");
        // Pattern code 1 with marker1, the id the cloud hit stored.
        ARNativeWrapper.LocalMarkerFound(1, "marker1");
        // Advances the main looper's clock by 500 ms, so work posted for the found marker runs
        // before the media request.
        idle(500);

        say("renderer (called by the example): asks for media file media1");
        // Object, media and scene ids are given in that order; the answer is read back from
        // renderingManager by media id alone.
        RenderingNativeWrapper.GetMediaFile("object1", "media1", "scene1");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return renderingManager.getMediaFilePath("media1") != null;
            }
        });
        // Read again once await has returned, when it is known to be non-null.
        String path = renderingManager.getMediaFilePath("media1");
        // isFile reports whether the path names an existing regular file.
        say("media1 is at " + path + ", downloaded: " + new File(path).isFile());

        say("renderer (called by the example): a scene command, then the scene is loaded");
        RenderingNativeWrapper.SceneCommand("button1", "open");
        RenderingNativeWrapper.SceneLoaded();
        // idle(0) runs the tasks already due on the main looper without moving its clock.
        idle(0);

        say("engine (called by the example): a frame the cloud does not know");
        // The bytes of the word unknown, which the cloud records do not hold, so the run then
        // waits for the listener's cloudMarkerNotFound.
        ARNativeWrapper.CopyNewFrame(ByteBuffer.wrap("unknown".getBytes("US-ASCII")), 0);
        ARNativeWrapper.LocalMarkerNotFound();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return _cloudMarkerNotFound;
            }
        });

        say("engine (called by the example): a frame while the app reports no connection");
        // Set before the miss is reported, so the connectivity check the listener answers returns
        // false from here on.
        _online = false;
        ARNativeWrapper.LocalMarkerNotFound();

        // Pausing the Activity also moves its fragment to the paused state.
        controller.pause();
        say("paused: camera released, videos stopped");
        // Turned off so Activities built later go through the licence check again.
        Licensed.behindCheck(false);
    }

    /** The app's GeoActivity: its elements, and a ModalView for the clicked one. */
    public static class ExampleGeoActivity extends GeoActivity implements IModalViewListener {
        /**
         * Created in onCreate, then used by onGeoElementClicked and directly by geoAndModalView.
         */
        ModalView _modalView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so it is in place before any view is
            // inflated.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            initGeoFragment();
            // fountain lies 0.001 degrees north of 0, 0 and tower 0.002 degrees east;
            // geoAndModalView's tap relies on fountain's offset.
            setGeoElements(Arrays.asList(element("fountain", 0.001, 0), element("tower", 0, 0.002)));
            FrameLayout panel = new FrameLayout(this);
            // The panel fills the window above the existing content and is the parent ModalView is
            // built in.
            addContentView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            _modalView = new ModalView(this, this, panel);
            _modalView.changeViewLayout(DeviceOrientation.Portrait);
        }

        @Override
        public void onGeoElementClicked(GeoElement geoElement) {
            say("IArGeoListener: onGeoElementClicked " + geoElement.getId() + ", the app shows it in a ModalView");
            // Portrait only: 40 percent size, extensible, orientation locked while extended, and
            // closable; the element's name is the source onShow later prints.
            ModalViewShowOptions options = new ModalViewShowOptions();
            options.setViewSizePerc(DeviceOrientation.Portrait, 40);
            options.setMakeExtensible(DeviceOrientation.Portrait, true);
            options.setOrientationLockedWhenExtended(DeviceOrientation.Portrait, true);
            options.setClosable(true);
            _modalView.show(geoElement.getName(), options);
        }

        @Override
        public void onMapOrCameraClicked() {
            say("IArGeoListener: onMapOrCameraClicked");
        }

        @Override
        public void onGeolocationChanged(Location location) {
            say("IArGeoListener: onGeolocationChanged " + location.getLatitude() + ", " + location.getLongitude());
        }

        public void onShow(Object source, RelativeLayout layout) { say("IModalViewListener: onShow " + source); }
        public void onClose() { say("IModalViewListener: onClose"); }
        public void onCloseBeforeOpening(Object source) { say("IModalViewListener: onCloseBeforeOpening " + source); }
        public void extentionChanged(boolean extended) { say("IModalViewListener: extentionChanged " + extended); }
    }

    static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Time and elapsed realtime are stamped from the current clocks; altitude is left at 0.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    static GeoElement element(String id, double latitude, double longitude) {
        // The id is used as both id and name.
        return new GeoElement(location(latitude, longitude), id, id);
    }

    /**
     * Grants location and camera permission, enables the GPS provider and adds five sensor types
     * before any GeoActivity is built.
     */
    private void geoAndModalView() throws Exception {
        say("== Geo: a GeoActivity subclass calls initGeoFragment() and setGeoElements(...)");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY,
                Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR})
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));

        // setup() takes the Activity through create, start, postCreate, resume and visible;
        // idle(0) then runs what it posted.
        ExampleGeoActivity refused = Robolectric.buildActivity(ExampleGeoActivity.class).setup().get();
        idle(0);
        say("licence check through the native geo core: refused, Activity finishing = " + refused.isFinishing());

        // The flags are static fields, so once set they hold for every GeoFragment built later in
        // this run.
        setGeoFragmentFlag("NativeWrapperInitialized");
        setGeoFragmentFlag("LicenceChecked");
        say("-- from here on behind the licence check: GeoFragment's own flags set as a passed check leaves them");
        ExampleGeoActivity activity = Robolectric.buildActivity(ExampleGeoActivity.class).setup().get();
        idle(0);
        say("Activity finishing = " + activity.isFinishing());

        say("the device reports a GPS fix at 0, 0");
        // Delivers the fix to the location listeners; idle(0) lets the work they post run.
        shadowOf(locationManager).simulateLocation(location(0, 0));
        idle(0);

        say("the user taps the map marker of \"fountain\" (0.001 degrees north)");
        View map = activity.getFragmentManager().findFragmentById(R.id.fragment_bradavan_geo_layout).getView();
        // 256 x 2^15 / 360 = 8388608 / 360, about 23301.7 pixels per degree.
        double pixelsPerDegree = 256 * Math.pow(2, 15) / 360;
        // The tap point is above the map's centre by 0.001 x 23301.7, about 23.3 pixels, plus 10
        // pixels more, about 33.3 pixels in all.
        tap(map, map.getWidth() / 2f, (float) (map.getHeight() / 2f - 0.001 * pixelsPerDegree - 10));
        idle(1000);

        say("the app extends the ModalView, as its open/close button does, then hides it");
        // Each idle(1000) advances the looper one second before the next step.
        activity._modalView.extendMinimize();
        idle(1000);
        activity._modalView.hide();
        idle(1000);
    }

    /**
     * Sets a boolean field of GeoFragment to true; passing null as the target works only because
     * the field is static.
     */
    private static void setGeoFragmentFlag(String name) throws Exception {
        Field field = GeoFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, true);
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // ACTION_UP is sent 10 ms later at the same point only if the view consumed the down, so a
        // view that ignores it gets no unmatched up.
        if (view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void idle(long millis) {
        // Runs the main looper's tasks while moving its clock forward by millis; 0 runs only what
        // is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Licensed.await decides how long, and how often, the condition is checked.
        Licensed.await(condition);
    }
}
