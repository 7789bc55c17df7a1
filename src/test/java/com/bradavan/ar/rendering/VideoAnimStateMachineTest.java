/*
 * Tests VideoAnimStateMachine on its public fields alone, without the Android runtime. machine
 * builds a 2 by 1 scene centred at (0.5, -0.25) with a set tracked matrix and a given screen
 * angle. gotoState picks the state to enter from the current state and the angle. update advances
 * it by a time step, and settle steps at 0.03 s until the state changes, then checks that one more
 * step leaves m_current_mv exactly as it was.
 */
package com.bradavan.ar.rendering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The floating-video animation that RenderFrameW drives once tracking is lost. */
public class VideoAnimStateMachineTest {

    private static VideoAnimStateMachine machine(int angle) {
        VideoAnimStateMachine sm = new VideoAnimStateMachine();
        sm.m_scene_w = 2;
        sm.m_scene_h = 1;
        sm.m_scene_cx = 0.5f;
        sm.m_scene_cy = -0.25f;
        // Gives the tracked matrix a non-zero entry, so copying it into m_current_mv can be told
        // apart from a zero matrix.
        sm.m_latest_tracked_mv[3] = 7;
        sm.m_screen_angle = angle;
        return sm;
    }

    /** Frames as RenderFrameW gives them until the blend ends; the steady state must not jump. */
    private static void settle(VideoAnimStateMachine sm) {
        int state = sm.getCurrentState();
        // Steps until the state changes; a state that never changed would keep this loop running.
        while (sm.getCurrentState() == state)
            sm.update(0.03f);
        float[] blendEnd = sm.m_current_mv.clone();
        sm.update(0.03f);
        // Zero tolerance: the steady state must repeat the blend's final matrix exactly.
        assertArrayEquals(blendEnd, sm.m_current_mv, 0);
    }

    @Test
    public void lostTrackingBlendsIntoTheScreenOrientation() {
        int[] angles = {0, 90, 180, 270};
        for (int angle : angles) {
            VideoAnimStateMachine sm = machine(angle);
            // Angles 0 and 180 lead to landscape, 90 and 270 to portrait; for example 270 % 180 =
            // 90, which is not 0.
            int target = angle % 180 == 0 ? VideoAnimStateMachine.LANDSCAPE : VideoAnimStateMachine.PORTRAIT;
            int blend = angle % 180 == 0 ? VideoAnimStateMachine.TRACKING_TO_LANDSCAPE : VideoAnimStateMachine.TRACKING_TO_PORTRAIT;
            // The first request and one update leave the initial state; the second request then
            // starts the blend from tracking.
            sm.gotoState(target);
            sm.update(0.03f);
            sm.gotoState(target);
            assertEquals(blend, sm.getCurrentState());
            settle(sm);
            assertEquals(target, sm.getCurrentState());
            // Entry 11 of the settled matrix is -2 in landscape and -2.4 in portrait for this
            // scene size.
            assertEquals(angle % 180 == 0 ? -2f : -2.4f, sm.m_current_mv[11], 1e-6f);
        }
    }

    @Test
    public void rotationBlendsBetweenOrientationsAndTrackingTakesOver() {
        VideoAnimStateMachine sm = machine(90);
        sm.gotoState(VideoAnimStateMachine.PORTRAIT);
        settle(sm);
        sm.m_screen_angle = 0;
        sm.gotoState(VideoAnimStateMachine.LANDSCAPE);
        assertEquals(VideoAnimStateMachine.PORTRAIT_TO_LANDSCAPE, sm.getCurrentState());
        settle(sm);
        assertEquals(VideoAnimStateMachine.LANDSCAPE, sm.getCurrentState());

        sm.m_screen_angle = 270;
        sm.gotoState(VideoAnimStateMachine.PORTRAIT);
        assertEquals(VideoAnimStateMachine.LANDSCAPE_TO_PORTRAIT, sm.getCurrentState());
        sm.update(0.03f);
        // Asking for TRACKING during a blend switches after a single update and copies the tracked
        // matrix exactly.
        sm.gotoState(VideoAnimStateMachine.TRACKING);
        sm.update(0.03f);
        assertEquals(VideoAnimStateMachine.TRACKING, sm.getCurrentState());
        assertArrayEquals(sm.m_latest_tracked_mv, sm.m_current_mv, 0);
    }
}
