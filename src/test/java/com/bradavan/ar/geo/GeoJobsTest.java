/*
 * Robolectric tests that start GeoActivity with sample elements and drive it through the
 * GeoTestSupport helpers: sensors, rotations, location fixes, taps and lifecycle steps. They check
 * which views the activity builds, when the map or the camera is visible, how map and overlay
 * markers turn from red to blue on selection and back, and that the recorded events get the click,
 * deselect and location entries.
 */
package com.bradavan.ar.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bradavan.ar.geo.camera.CameraTextureView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * The geo jobs, each from GeoActivity's start.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoJobsTest extends GeoTestSupport {

    @Test
    public void activityBuildsMapCameraAndOverlayAndTakesElementsAndParameters() {
        addAllSensors();
        start(element("a", 1, 0), element("b", 2, 0));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.activity_bradavan_geo_layout) instanceof GeoFragment);
        assertNotNull(mapFragment().getView());
        CameraTextureView camera = child(CameraTextureView.class);
        assertNotNull(child(ArrowView.class));
        assertNotNull(child(AugmentedView.class));

        surfaceAvailable(camera);
        // The opened camera is read from the view's private field after the surface has been made
        // available.
        Camera opened = ReflectionHelpers.getField(camera, "_camera");
        assertTrue(shadowOf(opened).isPreviewing());
        assertEquals(90, shadowOf(opened).getDisplayOrientation());

        fix();
        // Both starting elements have a map marker after the fix, and "b" also has an overlay
        // marker.
        assertEquals(2, mapMarkers().size());
        assertNotNull(arMarker("b"));
        activity.setGeoElements(Collections.singletonList(element("c", 3, 0)));
        // Refreshing after setGeoElements replaces the markers: the count drops from 2 to 1 and
        // the one left is "c".
        activity.refreshActivityGeoElements();
        assertEquals(1, mapMarkers().size());
        assertNotNull(mapMarker("c"));

        activity.setLocationUpdateParameters(5000, 3);
        // The interval of 5000 and the distance of 3 show up as milliseconds and metres on the
        // first GPS request.
        LocationRequest request = shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(5000, request.getIntervalMillis());
        assertEquals(3f, request.getMinUpdateDistanceMeters(), 0);

        // The container is kept before destroy, since the assertion needs it to show every child
        // has been removed.
        ViewGroup container = container();
        controller.pause();
        // Pausing alone already releases the camera.
        assertTrue(shadowOf(opened).isReleased());
        controller.stop().destroy();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void refusedLicenceFinishesTheActivity() throws Exception {
        // With this static set to false before start, the activity finishes and its fragment
        // layout is not found.
        setStatic(GeoFragment.class, "NativeWrapperInitialized", false);
        addAllSensors();
        start(element("a", 1, 0));
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.fragment_bradavan_geo_layout));
    }

    @Test
    public void lookingDownShowsTheMapElseTheCamera() {
        addAllSensors();
        start(element("a", 1, 0));
        // Held upright facing north, the camera shows and the map hides; flat, the reverse.
        rotate(UPRIGHT_NORTH);
        assertEquals(View.GONE, mapFragment().getView().getVisibility());
        assertEquals(View.VISIBLE, child(CameraTextureView.class).getVisibility());
        rotate(FLAT);
        assertEquals(View.VISIBLE, mapFragment().getView().getVisibility());
        assertEquals(View.GONE, child(CameraTextureView.class).getVisibility());
    }

    @Test
    public void belowAndroidNLookingDownHidesTheCamera() {
        addAllSensors();
        start(element("a", 1, 0));
        // SDK_INT is lowered to M after start and before the flat rotation, which then leaves the
        // camera hidden.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        rotate(FLAT);
        assertEquals(View.GONE, child(CameraTextureView.class).getVisibility());
    }

    @Test
    public void unusableSensorsGiveADialogThenTheMapOnly() {
        addAllSensors();
        // Failing sensor listeners give a dialog and no map yet; after the positive button the map
        // appears alone, with no camera or overlay view.
        shadowOf(sensorManager()).setForceListenersToFail(true);
        start(element("a", 1, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNull(mapFragment());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(mapFragment().getView());
        assertNull(child(CameraTextureView.class));
        assertNull(child(AugmentedView.class));
    }

    @Test
    public void mapMarkersSelectOnClickAndTheFirstFixCentresTheCamera() {
        addAllSensors();
        start(element("here", 0, 0), element("north", 1, 0));
        fix();
        CameraPosition camera = map().getCameraPosition();
        // The first fix centres the map camera at latitude 0 with zoom 15.
        assertEquals(0, camera.target.latitude, 1e-9);
        assertEquals(15f, camera.zoom, 0);
        assertEquals(2, mapMarkers().size());
        Marker here = mapMarker("here");
        assertTrue(isRed(here.getIcon().getBitmap()));

        // The tap at (0, -5) selects "here": its icon turns blue, a click event is recorded and
        // "north" stays red; the tap at (100, 100) turns it red again.
        tapMap(0, -5);
        assertTrue(isBlue(here.getIcon().getBitmap()));
        assertTrue(events.contains("clicked here"));
        assertTrue(isRed(mapMarker("north").getIcon().getBitmap()));

        tapMap(100, 100);
        assertTrue(isRed(here.getIcon().getBitmap()));
        assertTrue(events.contains("deselected"));
    }

    @Test
    public void noProviderAsksForTheSettings() {
        // With both providers off, a dialog asks to activate one, and its positive button opens
        // the system settings.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        addAllSensors();
        start(element("a", 1, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.activate_provider), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withGpsOffTheCachedNetworkFixIsDelivered() {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, the cached network location is delivered at start and recorded as a
        // location event.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(0, 0));
        addAllSensors();
        start(element("a", 1, 0));
        assertTrue(events.contains("location"));
    }

    @Test
    public void overlayPlacesMarkersAndTapSelectsAndDeselects() {
        addAllSensors();
        start(element("ahead", 1, 0), element("behind", -1, 0));
        fix();
        rotate(UPRIGHT_NORTH);
        rotate(UPRIGHT_NORTH);
        // After the fix and the upright-north rotations, drawing places "ahead" in view and
        // "behind" out of it.
        drawOverlay();
        AugmentedMarker ahead = arMarker("ahead");
        assertTrue(ahead.isInView);
        assertFalse(arMarker("behind").isInView);
        assertTrue(isRed(ahead.gpsSymbol.getBitmap()));

        // Tapping the marker's own screen position selects it; a tap at (5, 5) away from it clears
        // the selection.
        tap(child(AugmentedView.class), (float) ahead.getScreenPosition().X, (float) ahead.getScreenPosition().Y);
        assertTrue(isBlue(ahead.gpsSymbol.getBitmap()));
        assertTrue(events.contains("clicked ahead"));

        tap(child(AugmentedView.class), 5, 5);
        assertTrue(isRed(ahead.gpsSymbol.getBitmap()));
        assertTrue(events.contains("deselected"));
    }

    /**
     * The host's own marker views on both adapters, the augmented one w x h dp; one element "a" and
     * a fix.
     */
    private void startWithMarkerViews(int augmentedWidth, int augmentedHeight, boolean withImage) {
        addAllSensors();
        // The activity is built here rather than through start, so the host's adapters reach
        // initGeoFragment before any elements are set.
        controller = Robolectric.buildActivity(GeoActivity.class).setup();
        activity = controller.get();
        MarkerViewAdapter augmented = new MarkerViewAdapter(activity, augmentedWidth, augmentedHeight);
        // In this helper the map adapter is 20 x 20; only the augmented one takes the given size.
        MarkerViewAdapter map = new MarkerViewAdapter(activity, 20, 20);
        for (MarkerViewAdapter adapter : new MarkerViewAdapter[]{augmented, map}) {
            View custom = withImage ? LayoutInflater.from(activity).inflate(R.layout.custom_marker, null) : new View(activity);
            if (withImage) {
                ((ImageView) custom.findViewById(R.id.image)).setImageResource(R.drawable.map_marker_blue);
            } else {
                // laid out by the host, with no R.id.image, and it measures to zero
                custom.setBackgroundColor(Color.BLUE);
                // The bare view's 20 x 20 bounds come only from this layout call.
                custom.layout(0, 0, 20, 20);
            }
            adapter.setMarkerView(custom);
        }
        activity.initGeoFragment(augmented, map);
        activity.setGeoElements(Collections.singletonList(element("a", 1, 0)));
        idle();
        fix();
    }

    @Test
    public void customMarkerViewsGiveTheIcons() {
        startWithMarkerViews(40, 40, true);
        assertTrue(isBlue(mapMarker("a").getIcon().getBitmap()));
        // The map icon width matches the map adapter's 20, and the overlay symbol width the
        // augmented 40.
        assertEquals(20, mapMarker("a").getIcon().getBitmap().getWidth());
        assertTrue(isBlue(arMarker("a").gpsSymbol.getBitmap()));
        assertEquals(40, arMarker("a").gpsSymbol.getWidth());
    }

    @Test
    public void aLaidOutViewWithoutTheImageGivesIconsAndAWideOneIsReleased() {
        // A 50 x 20 augmented size with a bare blue view still gives blue icons on both; the
        // teardown chain after the checks must run through without throwing.
        startWithMarkerViews(50, 20, false);
        assertTrue(isBlue(mapMarker("a").getIcon().getBitmap()));
        assertTrue(isBlue(arMarker("a").gpsSymbol.getBitmap()));
        controller.pause().stop().destroy();
    }
}
