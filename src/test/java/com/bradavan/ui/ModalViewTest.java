/*
 * Tests ModalView, a sliding panel added as the last child of a FrameLayout. It is driven by show,
 * hide, extendMinimize and changeViewLayout, and by touches on its ContainerScrollView. Each
 * listener call is recorded as a string in _calls, so tests check their order. idle moves the main
 * looper clock so the animators finish, and positions are read from the panel's translation, X or
 * layout-param top margin. Show options set the resting size as a percentage or in dp per
 * orientation, and whether a drag can close or extend the panel. They also set orientation lock
 * and the progress bar.
 */
package com.bradavan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * ModalView in an Activity, with its ContainerScrollView and show options.
 */
@RunWith(RobolectricTestRunner.class)
public class ModalViewTest {

    /**
     * Listener calls in order, as "show <element>", "before <element>", "close" or "extended
     * <flag>".
     */
    private final List<String> _calls = new ArrayList<>();
    private Activity _activity;
    private FrameLayout _container;
    private ModalView _modalView;
    /** Height in px of a view that onShow puts into the panel, 0 for none. */
    private int _contentHeight;

    private final IModalViewListener _listener = new IModalViewListener() {
        @Override
        public void onShow(Object geoElement, RelativeLayout container) {
            _calls.add("show " + geoElement);
            if (_contentHeight > 0) {
                // A view 10 px wide and _contentHeight px tall makes the content taller than the
                // panel, so it can scroll.
                container.addView(new View(_activity), new RelativeLayout.LayoutParams(10, _contentHeight));
            }
        }

        @Override
        public void onClose() {
            _calls.add("close");
        }

        @Override
        public void onCloseBeforeOpening(Object geoElement) {
            _calls.add("before " + geoElement);
        }

        @Override
        public void extentionChanged(boolean extended) {
            _calls.add("extended " + extended);
        }
    };

    @Before
    public void setUp() {
        // setup() takes the Activity through create, start and resume, so views are laid out and
        // animations can run.
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        _container = new FrameLayout(_activity);
        _activity.setContentView(_container);
        _modalView = new ModalView(_activity, _listener, _container);
        // Builds the portrait layout before any test; after settling, the hidden panel sits one
        // screen height below, at translationY 470.
        _modalView.changeViewLayout(DeviceOrientation.Portrait);
        idle(0);
    }

    /** Runs the main looper, and with it the animators, for ms milliseconds. */
    private void idle(long ms) {
        // idleFor moves the clock and runs what became due; the following idle runs tasks those
        // posted for now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View panel() {
        // Read on each use, because changeViewLayout and reopening put a new panel in place.
        return _container.getChildAt(_container.getChildCount() - 1);
    }

    private ContainerScrollView scrollView() {
        // Uses the portrait id, so it only finds the scroll view while the portrait layout is
        // shown.
        return (ContainerScrollView) panel().findViewById(R.id.containerScrollViewPortrait);
    }

    private int topMargin() {
        return ((FrameLayout.LayoutParams) panel().getLayoutParams()).topMargin;
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time equals event time, x is fixed at 10 and no meta keys are set.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        scrollView().dispatchTouchEvent(event);
        // Returns the event to the pool once it has been dispatched.
        event.recycle();
    }

    /** A finger put down at fromY, moved to toY in three steps and lifted; the release settles. */
    private void drag(float fromY, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromY);
        for (int i = 1; i <= 3; i++) {
            // Three evenly spaced points; drag(300, 200) moves through about 266.7, 233.3 and 200.
            touch(MotionEvent.ACTION_MOVE, fromY + (toY - fromY) * i / 3);
        }
        touch(MotionEvent.ACTION_UP, toY);
        // 600 ms lets the release animation settle before positions are read.
        idle(600);
    }

    private static ModalViewShowOptions options(int perc, int dp, boolean closable, boolean extensible) {
        // Options set only for portrait; 0 for percentage or dp leaves that size unset, and the
        // resting offset falls back as the next tests show.
        ModalViewShowOptions options = new ModalViewShowOptions();
        options.setViewSizePerc(DeviceOrientation.Portrait, perc);
        options.setViewSizeDp(DeviceOrientation.Portrait, dp);
        options.setClosable(closable);
        options.setMakeExtensible(DeviceOrientation.Portrait, extensible);
        return options;
    }

    @Test
    public void showsExtendsDragsRotatesAndHides() {
        // Default screen: 320 x 470 px at 160 dpi.
        assertEquals(470f, panel().getTranslationY(), 0f);

        _modalView.show("a");
        idle(300);
        assertEquals(Arrays.asList("show a"), _calls);
        assertTrue(_modalView.isVisible());
        // Without options the panel rests at half the screen height, 235 of 470.
        assertEquals(235f, panel().getTranslationY(), 0f);
        _modalView.extendMinimize();
        // extendMinimize toggles between fully open at 0 and the resting offset.
        idle(300);
        assertEquals(0f, panel().getTranslationY(), 0f);
        _modalView.extendMinimize();
        idle(300);
        assertEquals(235f, panel().getTranslationY(), 0f);
        _modalView.hide();
        idle(500);
        assertFalse(_modalView.isVisible());
        assertEquals(470f, panel().getTranslationY(), 0f);

        ModalViewShowOptions options = options(40, 0, true, true);
        // Only with this lock does extentionChanged reach the listener: the drags below report
        // true and then false, while the same drags without it report nothing.
        options.setOrientationLockedWhenExtended(DeviceOrientation.Portrait, true);
        options.setShowProgressBar(true);
        options.setViewSizePerc(DeviceOrientation.Landscape, 50);
        _modalView.show("b", options);
        idle(300);
        // 470 / 100 * (100 - 40)
        assertEquals(240f, panel().getTranslationY(), 0f);
        assertEquals(View.VISIBLE, panel().findViewById(R.id.progress_bar_portrait).getVisibility());
        // A 100 px upward drag from rest opens the panel fully; the downward drag after it returns
        // to 240.
        drag(300, 200);
        assertEquals(0f, panel().getTranslationY(), 0f);
        drag(200, 300);
        assertEquals(240f, panel().getTranslationY(), 0f);

        // The qualifier switches the configuration to landscape before the landscape layout is
        // built.
        RuntimeEnvironment.setQualifiers("+land");
        _modalView.changeViewLayout(DeviceOrientation.Landscape);
        idle(0);
        assertNotNull(panel().findViewById(R.id.containerScrollViewLandscape));
        // 470 / 100 * (100 - 50), placed at once
        assertEquals(200f, panel().getX(), 0f);
        assertEquals(View.VISIBLE, panel().findViewById(R.id.progress_bar_landscape).getVisibility());
        _modalView.hide();
        idle(500);
        // Hidden in landscape, the panel sits one screen width to the side, at translationX 470.
        assertEquals(470f, panel().getTranslationX(), 0f);
        // The extended calls come from the two drags made under the orientation lock; each close
        // comes from a hide.
        assertEquals(Arrays.asList("show a", "close", "show b", "extended true", "extended false", "close"), _calls);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void restingOffsetsFollowPercentageThenDp() {
        // 1410 px tall at 480 dpi. The percentage wins over the dp size: 1410 / 100 * 70.
        _modalView.show("a", options(30, 200, false, true));
        idle(300);
        // With truncation, 1410 / 100 is 14, and 14 * 70 is 980 rather than 987.
        assertEquals(980f, panel().getTranslationY(), 0f);
        _modalView.hide();
        idle(500);

        // A dp size alone: 1410 - 200 * (480 / 160), also where extendMinimize brings it back.
        _modalView.show("b", options(0, 200, false, true));
        idle(300);
        // 200 dp at 3 px per dp is 600 px, and 1410 - 600 = 810.
        assertEquals(810f, panel().getTranslationY(), 0f);
        _modalView.extendMinimize();
        idle(300);
        _modalView.extendMinimize();
        idle(300);
        // Extending and minimising again brings the panel back to the dp resting offset.
        assertEquals(810f, panel().getTranslationY(), 0f);
        _modalView.hide();
        idle(500);

        // Neither: half the height.
        _modalView.show("c", options(0, 0, false, true));
        idle(300);
        // 1410 / 2 = 705.
        assertEquals(705f, panel().getTranslationY(), 0f);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeRestsByWidthAndKeepsProgressBarOff() {
        _modalView.changeViewLayout(DeviceOrientation.Landscape);
        ModalViewShowOptions options = new ModalViewShowOptions();
        options.setViewSizePerc(DeviceOrientation.Landscape, 40);
        _modalView.show("a", options);
        idle(300);
        // 470 px wide: 470 / 100 * (100 - 40)
        assertEquals(240f, panel().getTranslationX(), 0f);
        // The options do not ask for a progress bar, so it stays GONE.
        assertEquals(View.GONE, panel().findViewById(R.id.progress_bar_landscape).getVisibility());
    }

    @Test
    public void dragLimitsFollowClosableAndExtensible() {
        // closable, extensible, margin moved 50 down, margin moved 50 up, closed by a downward release
        boolean[][] cases = {{true, true}, {true, false}, {false, true}, {false, false}};
        // Closable lets the finger push the panel 50 px down, and extensible lets it pull 50 px
        // up; where a flag is false, the margin stays 0 in that direction.
        int[][] margins = {{50, -50}, {50, 0}, {0, -50}, {0, 0}};
        for (int i = 0; i < cases.length; i++) {
            _calls.clear();
            _modalView.show("e", options(40, 0, cases[i][0], cases[i][1]));
            idle(300);
            touch(MotionEvent.ACTION_DOWN, 300);
            touch(MotionEvent.ACTION_MOVE, 350);
            assertEquals("case " + i, margins[i][0], topMargin());
            // 250 is 50 px above where the finger came down.
            touch(MotionEvent.ACTION_MOVE, 250);
            assertEquals("case " + i, margins[i][1], topMargin());
            touch(MotionEvent.ACTION_MOVE, 350);
            // The release 50 px below the start closes a closable panel and leaves any other one
            // at rest.
            touch(MotionEvent.ACTION_UP, 350);
            idle(600);
            // Whatever happened, the margin is back to 0 once the release settles.
            assertEquals("case " + i, 0, topMargin());
            if (cases[i][0]) {
                assertEquals(Arrays.asList("show e", "close"), _calls);
                assertFalse(_modalView.isVisible());
                assertEquals(470f, panel().getTranslationY(), 0f);
            } else {
                assertEquals(Arrays.asList("show e"), _calls);
                assertTrue(_modalView.isVisible());
                assertEquals(240f, panel().getTranslationY(), 0f);
                // Hidden so that the next case starts from a closed panel; _calls is cleared at
                // the top of the loop.
                _modalView.hide();
                idle(500);
            }
        }
    }

    @Test
    public void listenerHearsReopenAndExtensionOnlyWhenLocked() {
        _modalView.show("a", options(40, 0, false, true));
        idle(300);
        // Open and back to rest; without the orientation lock these drags send no
        // extentionChanged.
        drag(300, 200);
        assertEquals(0f, panel().getTranslationY(), 0f);
        drag(200, 300);
        View first = panel();
        // Showing another element while open: out, told, and in again on a fresh layout.
        _modalView.show("b", options(40, 0, false, true));
        // 800 ms covers hiding the open panel, onCloseBeforeOpening and the new panel sliding in.
        idle(800);
        assertEquals(Arrays.asList("show a", "before b", "show b"), _calls);
        assertEquals(240f, panel().getTranslationY(), 0f);
        assertTrue(_modalView.isVisible());
        // Reopening built a new panel view rather than reusing the first one.
        assertNotSame(first, panel());
    }

    @Test
    public void openCloseButtonShowsAfterRotationAndExtends() {
        _modalView.show("a", options(40, 0, false, true));
        idle(300);
        _modalView.changeViewLayout(DeviceOrientation.Portrait);
        RelativeLayout content = (RelativeLayout) panel().findViewById(R.id.containerScrollLayoutChildPortrait);
        // The open and close button is the last child of the content layout, visible after the
        // layout is rebuilt in the same orientation.
        View button = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Clicking it opens the panel fully.
        button.performClick();
        idle(300);
        assertEquals(0f, panel().getTranslationY(), 0f);
    }

    @Test
    public void contentScrollsOnlyWhenOpenAndReportsWhereItIs() {
        _contentHeight = 3000;
        _modalView.show("a", options(40, 0, false, true));
        idle(300);
        // Half open: the finger moves the panel, not the content.
        drag(300, 100);
        assertEquals(0f, panel().getTranslationY(), 0f);
        assertEquals(0, scrollView().getScrollY());
        // Fully open: a finger moving up scrolls the content.
        drag(300, 100);
        assertEquals(0f, panel().getTranslationY(), 0f);
        assertTrue(scrollView().getScrollY() > 0);

        final List<String> where = new ArrayList<>();
        scrollView().setScrollViewListener(new IContainerScrollViewListener() {
            @Override
            public void onTopReached() {
                where.add("top");
            }

            @Override
            public void onMiddle() {
                where.add("middle");
            }

            @Override
            public void onBottomReached() {
                where.add("bottom");
            }
        });
        // 500 reports middle, 5000 is past the content's end and reports bottom, and 0 reports
        // top.
        scrollView().scrollTo(0, 500);
        scrollView().scrollTo(0, 5000);
        scrollView().scrollTo(0, 0);
        assertEquals(Arrays.asList("middle", "bottom", "top"), where);
    }
}
