/*
 * Robolectric tests of GeoActivity's geo fragment, built on the helpers of GeoTestSupport. Each
 * test adds the sensors and starts the activity with elements placed in STEP units around the user
 * at 0,0. It then gives a fix and often an orientation, taps the map or the overlay, and draws
 * once. Finally it checks marker colours (blue for the selection, red otherwise), screen
 * positions, arrow alpha, marker counts and the tail of the recorded listener events.
 */
package com.bradavan.ar.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * The rules the geo jobs rest on: selection shared by map and overlay, the projection, the arrow
 * choice and elements told apart by id.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoRulesTest extends GeoTestSupport {

    /**
     * Sends the same rotation twice, 20 ms apart, then draws once; the screen positions and
     * isInView flags that tests assert come from that single draw.
     */
    private void facing(float[] rotationVector) {
        fix();
        rotate(rotationVector);
        rotate(rotationVector);
        drawOverlay();
    }

    @Test
    public void selectionIsKeptInStepBetweenMapAndOverlay() {
        addAllSensors();
        start(element("here", 0, 0), element("ahead", 1, 0));
        facing(UPRIGHT_NORTH);

        // The map is at the first fix's zoom, and each icon stands about 10 px above its point, so
        // a tap 5 px above the centre lands on the icon of "here" at 0,0.
        tapMap(0, -5);
        assertTrue(isBlue(arMarker("here").gpsSymbol.getBitmap()));
        assertTrue(isRed(arMarker("ahead").gpsSymbol.getBitmap()));

        AugmentedMarker ahead = arMarker("ahead");
        // Tapping the overlay at the projected point of "ahead" selects it on both views and
        // clears "here" on both.
        tap(child(AugmentedView.class), (float) ahead.getScreenPosition().X, (float) ahead.getScreenPosition().Y);
        assertTrue(isBlue(mapMarker("ahead").getIcon().getBitmap()));
        assertTrue(isRed(mapMarker("here").getIcon().getBitmap()));
        assertTrue(isRed(arMarker("here").gpsSymbol.getBitmap()));

        // One STEP is about 23.3 px at this zoom, so 100,100 px is about 4.3 steps east and south,
        // where no element stands: the tap clears the selection and the listener hears
        // "deselected".
        tapMap(100, 100);
        assertTrue(isRed(ahead.gpsSymbol.getBitmap()));
        assertEquals(Arrays.asList("clicked here", "clicked ahead", "deselected"), events.subList(events.size() - 3, events.size()));
    }

    @Test
    public void droppingTheSelectedElementLeavesNoStaleSelection() {
        addAllSensors();
        start(element("here", 0, 0), element("ahead", 1, 0));
        fix();
        tapMap(0, -5);
        // The selected element "here" is dropped from the list; a later tap on empty map must
        // still report "deselected".
        activity.setGeoElements(Collections.singletonList(element("ahead", 1, 0)));
        activity.refreshActivityGeoElements();
        tapMap(100, 100);
        assertEquals("deselected", events.get(events.size() - 1));
    }

    @Test
    public void projectionShowsWhatIsAheadAndNotWhatIsBehind() {
        addAllSensors();
        // "northeast" lies 0.2 step east of "north", so it projects right of centre, and "east"
        // lies 90 degrees off the camera axis.
        start(element("north", 1, 0), element("south", -1, 0), element("northeast", 1, 0.2), element("east", 0, 1));
        facing(UPRIGHT_NORTH);
        AugmentedMarker north = arMarker("north");
        assertTrue(north.isInView);
        // A negative Z marks a point in front of the camera, and the 320 x 480 canvas puts a point
        // straight ahead at its centre, 160,240.
        assertTrue(north.getScreenPosition().Z < 0);
        assertEquals(160, north.getScreenPosition().X, 1);
        assertEquals(240, north.getScreenPosition().Y, 1);
        assertTrue(arMarker("northeast").isInView);
        assertTrue(arMarker("northeast").getScreenPosition().X > 180);
        assertFalse(arMarker("south").isInView);
        assertTrue(arMarker("south").getScreenPosition().Z > 0);
        assertFalse(arMarker("east").isInView);

        // upright, camera facing east
        facing(new float[]{0.5f, -0.5f, -0.5f, 0.5f});
        // The same marker objects are kept across draws: "north", read before the turn, is now out
        // of view.
        assertTrue(arMarker("east").isInView);
        assertEquals(160, arMarker("east").getScreenPosition().X, 1);
        assertFalse(north.isInView);
    }

    @Test
    public void arrowsPointTowardsAnOffScreenSelection() {
        addAllSensors();
        // "aheadRight" is at about 79 degrees right of north, "aheadLeft" mirrors it, and
        // "behindRight" is south-east, behind the camera.
        start(element("aheadRight", 0.2, 1), element("aheadLeft", 0.2, -1), element("behindRight", -0.2, 3));
        facing(UPRIGHT_NORTH);
        ArrowView arrows = child(ArrowView.class);

        tapMapMarker(0.2, 1);
        // The arrows change only when the overlay is drawn, so each tap is followed by a draw.
        drawOverlay();
        assertEquals(255, arrows._arrowRight.getImageAlpha());
        assertEquals(1f, arrows._arrowRight.getAlpha(), 0);
        assertEquals(0f, arrows._arrowLeft.getAlpha(), 0);

        tapMapMarker(0.2, -1);
        drawOverlay();
        assertEquals(0f, arrows._arrowRight.getAlpha(), 0);
        assertEquals(1f, arrows._arrowLeft.getAlpha(), 0);

        tapMapMarker(-0.2, 3);
        drawOverlay();
        // A selection behind the camera but on its right still shows the right arrow.
        assertEquals(1f, arrows._arrowRight.getAlpha(), 0);
        assertEquals(0f, arrows._arrowLeft.getAlpha(), 0);

        tapMap(-100, 100);
        drawOverlay();
        assertEquals(0f, arrows._arrowRight.getAlpha(), 0);
        assertEquals(0f, arrows._arrowLeft.getAlpha(), 0);
    }

    @Test
    public void arrowsLieWithinTheScreen() {
        addAllSensors();
        start(element("aheadRight", 0.2, 1));
        facing(UPRIGHT_NORTH);
        tapMapMarker(0.2, 1);
        drawOverlay();
        ArrowView arrows = child(ArrowView.class);
        // The arrow view fills the container's height, and the right arrow's bottom edge stays
        // inside it.
        assertEquals(container().getHeight(), arrows.getHeight());
        assertTrue(arrows._arrowRight.getY() + arrows._arrowRight.getHeight() <= arrows.getHeight());
    }

    @Test
    public void elementsAreTheSameWhenTheirIdsAre() {
        addAllSensors();
        // Two elements share id "a", so only one map marker is made for them: "a" plus "b" makes
        // two.
        start(element("a", 1, 0), element("a", 2, 0), element("b", 3, 0, GeoElementVisibility.ON_MAP));
        fix();
        assertEquals(2, mapMarkers().size());
        Marker b = mapMarker("b");
        // An ON_MAP element still gets an overlay marker, but its symbol is only 1 pixel wide.
        assertEquals(1, arMarker("b").gpsSymbol.getWidth());

        activity.setGeoElements(Arrays.asList(element("b", 3, 0), element("c", 4, 0)));
        activity.refreshActivityGeoElements();
        assertEquals(2, mapMarkers().size());
        // "b" keeps its Marker object across the new list; only its visibility changed, so it now
        // has a full red overlay symbol.
        assertSame(b, mapMarker("b"));
        assertNull(mapMarker("a"));
        assertNull(arMarker("a"));
        assertTrue(isRed(arMarker("b").gpsSymbol.getBitmap()));
        assertTrue(isRed(mapMarker("c").getIcon().getBitmap()));
    }
}
