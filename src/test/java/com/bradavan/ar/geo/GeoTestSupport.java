/*
 * Base for the geo Robolectric tests. Before each test it resets the static state of GeoFragment
 * and GeoLocationManager as a passed check leaves it, grants location and camera permissions,
 * enables the GPS and network providers and registers a back camera. Helpers then start
 * GeoActivity with a recording listener, feed it fixes at 0,0 and rotation-vector events, draw the
 * overlay on a 320 x 480 canvas and tap views. They also find markers by reading the map's
 * _markers and the AugmentedView's _augmentedMarkers fields by reflection, so these field names
 * must match.
 */
package com.bradavan.ar.geo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.ar.geo.camera.CameraTextureView;
import com.bradavan.ar.geo.math.Matrix;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts GeoActivity behind its licence check and drives it the way Android and the map do.
 */
abstract class GeoTestSupport {
    /** The user stands at 0,0; 0.001 degrees is about 111 m. */
    static final double STEP = 0.001;
    /** Rotation vectors (x, y, z, w): device upright with the camera facing north, and lying flat face up. */
    static final float[] UPRIGHT_NORTH = {(float) Math.sin(Math.PI / 4), 0, 0, (float) Math.cos(Math.PI / 4)};
    static final float[] FLAT = {0, 0, 0, 1};

    /**
     * Each listener callback appends one string, so tests can compare the order of callbacks by
     * reading the tail of this list.
     */
    final List<String> events = new ArrayList<>();
    final IArGeoListener listener = new IArGeoListener() {
        public void onMapOrCameraClicked() { events.add("deselected"); }
        public void onGeoElementClicked(GeoElement geoElement) { events.add("clicked " + geoElement.getId()); }
        public void onGeolocationChanged(Location location) { events.add("location"); }
    };
    GeoActivity activity;
    ActivityController<GeoActivity> controller;
    /**
     * Sensor timestamp in nanoseconds; it starts at 0 for each test instance and grows by 20 ms
     * per event, so every event is later than the one before.
     */
    private long _sensorTime;

    /**
     * Static fields keep their values between tests in the same JVM, so the last location is
     * cleared and the rotation matrix replaced by a new Matrix before each test.
     */
    @Before
    public void passedLicenceCheckAndDevice() throws Exception {
        setStatic(GeoFragment.class, "NativeWrapperInitialized", true);
        setStatic(GeoFragment.class, "LicenceChecked", true);
        setStatic(GeoLocationManager.class, "_location", null);
        setStatic(GeoLocationManager.class, "_rotationMatrix", new Matrix());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        // Registers a camera at index 0 with orientation 90.
        ShadowCamera.addCameraInfo(0, back);
    }

    /**
     * getDeclaredField sees only fields declared on the given class itself and throws
     * NoSuchFieldException if the name is absent; passing null as the target works only for a
     * static field.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Registers five sensor types; rotate() needs the default rotation-vector sensor, which exists
     * only after this call.
     */
    static void addAllSensors() {
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY,
                Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR})
            shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(type));
    }

    /**
     * Runs all tasks queued on the main looper, so posted work such as location updates and taps
     * completes before the assertions.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host app's steps: start the Activity, add the fragment, set the elements. */
    GeoActivity start(GeoElement... elements) {
        // setup() takes the Activity through create, start, resume and visible before the fragment
        // is added.
        controller = Robolectric.buildActivity(GeoActivity.class).setup();
        activity = controller.get();
        activity.initGeoFragment();
        activity._geoFragment.setGeoListener(listener);
        activity.setGeoElements(Arrays.asList(elements));
        // Runs the work that adding the fragment and setting the elements queued on the main
        // looper.
        idle();
        return activity;
    }

    /**
     * Places the element on the map and the overlay. For example, (0.2, 1) gives latitude 0.0002
     * and longitude 0.001.
     */
    static GeoElement element(String id, double northSteps, double eastSteps) {
        return element(id, northSteps, eastSteps, GeoElementVisibility.ON_ALL);
    }

    static GeoElement element(String id, double northSteps, double eastSteps, GeoElementVisibility visibility) {
        return new GeoElement(location(northSteps * STEP, eastSteps * STEP), id, "name " + id, visibility);
    }

    static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Stamps the fix with both the wall-clock time and the elapsed-realtime clock, each read
        // now.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A fix from the GPS provider at 0,0. */
    static void fix() {
        // Delivers the fix to the GPS provider's listeners, then runs the main looper so the
        // fragment handles it.
        shadowOf(locationManager()).simulateLocation(location(0, 0));
        idle();
    }

    void rotate(float[] rotationVector) {
        Sensor sensor = sensorManager().getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        _sensorTime += 20000000L;
        // Sends a copy of the values, so the listeners never hold the caller's array, such as the
        // shared UPRIGHT_NORTH constant.
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(rotationVector.clone()).setTimestamp(_sensorTime).build());
    }

    ViewGroup container() {
        return (ViewGroup) activity.findViewById(R.id.fragment_bradavan_geo_layout);
    }

    /**
     * Searches only direct children of the container and returns the first one of the type, or
     * null.
     */
    @SuppressWarnings("unchecked")
    <T extends View> T child(Class<T> type) {
        for (int i = 0; i < container().getChildCount(); i++)
            if (type.isInstance(container().getChildAt(i)))
                return (T) container().getChildAt(i);
        return null;
    }

    /**
     * Looked up by the same id as container().
     */
    MapFragment mapFragment() {
        return (MapFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_bradavan_geo_layout);
    }

    /**
     * Returns the map only if the callback has already run by the time getMapAsync returns;
     * otherwise the result is null.
     */
    GoogleMap map() {
        final GoogleMap[] map = new GoogleMap[1];
        mapFragment().getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) { map[0] = googleMap; }
        });
        return map[0];
    }

    List<Marker> mapMarkers() {
        return ReflectionHelpers.getField(map(), "_markers");
    }

    /**
     * Takes an element id and matches the title element() gives, "name " plus the id; returns null
     * when no marker matches.
     */
    Marker mapMarker(String title) {
        for (Marker marker : mapMarkers())
            if (marker.getTitle().equals("name " + title))
                return marker;
        return null;
    }

    /**
     * Matches on the element's id; returns null when the overlay holds no marker for it.
     */
    AugmentedMarker arMarker(String id) {
        List<AugmentedMarker> markers = ReflectionHelpers.getField(child(AugmentedView.class), "_augmentedMarkers");
        for (AugmentedMarker marker : markers)
            if (marker.getGeoElement().getId().equals(id))
                return marker;
        return null;
    }

    /** Draws the AR overlay once on a 320 x 480 canvas. */
    void drawOverlay() {
        // The projection tests rely on this size: a point straight ahead lands at 160,240.
        child(AugmentedView.class).draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
    }

    /** A tap at (dx, dy) pixels from the centre of the map view. */
    void tapMap(float dx, float dy) {
        View view = mapFragment().getView();
        // dx and dy are offsets from the map view's own centre, in pixels, with y growing
        // downward.
        tap(view, view.getWidth() / 2f + dx, view.getHeight() / 2f + dy);
    }

    static void tap(View view, float x, float y) {
        // Both events share the down time t; the up event is timed 10 ms later.
        long t = SystemClock.uptimeMillis();
        // As a parent does: the rest of the gesture goes only to a view that took the first event.
        if (view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * A tap on the map marker of an element placed as element() does: at zoom 15 (the first fix's)
     * and density 1, one STEP is 256 * 2^15 * STEP / 360 pixels; the icon stands above its point.
     */
    void tapMapMarker(double northSteps, double eastSteps) {
        // 256 * 32768 * 0.001 / 360 is about 23.3 px per STEP. So (0.2, 1) taps at dx 23.3 and dy
        // -4.7 - 10 = -14.7; north is up, and the extra 10 px reach the icon above the point.
        double pixelsPerStep = 256 * Math.pow(2, 15) * STEP / 360;
        tapMap((float) (eastSteps * pixelsPerStep), (float) (-northSteps * pixelsPerStep) - 10);
    }

    /**
     * Reads only the centre pixel; a pixel with equal red and blue counts as neither blue nor red.
     */
    static boolean isBlue(Bitmap icon) {
        int pixel = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
        return Color.blue(pixel) > Color.red(pixel);
    }

    static boolean isRed(Bitmap icon) {
        int pixel = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
        return Color.red(pixel) > Color.blue(pixel);
    }

    /** Android hands the camera view its surface once the view is shown. */
    static void surfaceAvailable(CameraTextureView view) {
        // Calls the view's listener directly with SurfaceTexture name 0 and the 320 x 480 size of
        // the overlay canvas.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 480);
    }
}
