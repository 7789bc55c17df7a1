/*
 * Drives a 4x4 matrix, m_current_mv, through a small state machine: it follows the matrix the
 * caller stores in m_latest_tracked_mv, holds a fixed portrait or landscape matrix built from the
 * scene fields and m_screen_angle, or blends between these over time. Seven CState objects live in
 * m_states, indexed by the int constants, and m_current_state picks the active one. gotoState maps
 * a requested target onto a transition or hold state and calls that state's init() to build
 * m_final_mv. update(dt) then lets the active state write m_current_mv and, once a transition
 * reports completion, calls gotoState with its successor. init() reads m_screen_angle and the
 * scene fields when a state starts, so set them before calling gotoState.
 */
package com.bradavan.ar.rendering;

public class VideoAnimStateMachine {

    /**
     * Ones at indices 0, 5, 10 and 15 lie on the diagonal whichever of row or column order the
     * caller uses, so the result is the identity either way.
     */
    public static float[] eye4x4() {
        float[] ret = new float[16];
        ret[0] = 1.0f; ret[5] = 1.0f; ret[10] = 1.0f; ret[15] = 1.0f;
        return ret;
    }

    // element-wise linear interpolation between mv1 and mv2, clamped outside [0,1]
    public static void slerp4x4(float[] mv1, float[] mv2, float[] res, float t) {
        // t of exactly 0 or 1 falls through to the formula below, which then yields mv1 or mv2
        // unchanged. The clamping branches make any overshoot, such as an accumulated time of
        // 1.008, land exactly on mv2.
        if (t>1.0)
        {
            res[0] = mv2[0]; res[1] = mv2[1]; res[2] = mv2[2]; res[3] = mv2[3];
            res[4] = mv2[4]; res[5] = mv2[5]; res[6] = mv2[6]; res[7] = mv2[7];
            res[8] = mv2[8]; res[9] = mv2[9]; res[10] = mv2[10]; res[11] = mv2[11];
            res[12] = mv2[12]; res[13] = mv2[13]; res[14] = mv2[14]; res[15] = mv2[15];
        }
        else if (t<0)
        {
            res[0] = mv1[0]; res[1] = mv1[1]; res[2] = mv1[2]; res[3] = mv1[3];
            res[4] = mv1[4]; res[5] = mv1[5]; res[6] = mv1[6]; res[7] = mv1[7];
            res[8] = mv1[8]; res[9] = mv1[9]; res[10] = mv1[10]; res[11] = mv1[11];
            res[12] = mv1[12]; res[13] = mv1[13]; res[14] = mv1[14]; res[15] = mv1[15];
        }
        else
        {
            // Example: mv1[0] = 1, mv2[0] = 0, t = 0.25 gives 1 + (0 - 1) * 0.25 = 0.75. Each
            // element reads only its own index, so the 16 lines are independent of one another.
            res[0] = mv1[0] + ( ( mv2[0] - mv1[0] ) * t );
            res[1] = mv1[1] + ( ( mv2[1] - mv1[1] ) * t );
            res[2] = mv1[2] + ( ( mv2[2] - mv1[2] ) * t );
            res[3] = mv1[3] + ( ( mv2[3] - mv1[3] ) * t );
            res[4] = mv1[4] + ( ( mv2[4] - mv1[4] ) * t );
            res[5] = mv1[5] + ( ( mv2[5] - mv1[5] ) * t );
            res[6] = mv1[6] + ( ( mv2[6] - mv1[6] ) * t );
            res[7] = mv1[7] + ( ( mv2[7] - mv1[7] ) * t );
            res[8] = mv1[8] + ( ( mv2[8] - mv1[8] ) * t );
            res[9] = mv1[9] + ( ( mv2[9] - mv1[9] ) * t );
            res[10] = mv1[10] + ( ( mv2[10] - mv1[10] ) * t );
            res[11] = mv1[11] + ( ( mv2[11] - mv1[11] ) * t );
            res[12] = mv1[12] + ( ( mv2[12] - mv1[12] ) * t );
            res[13] = mv1[13] + ( ( mv2[13] - mv1[13] ) * t );
            res[14] = mv1[14] + ( ( mv2[14] - mv1[14] ) * t );
            res[15] = mv1[15] + ( ( mv2[15] - mv1[15] ) * t );
        }
    }

    /**
     * Java runs the field initializers, including m_states = null, before this body. The array
     * built by init() is therefore the one that stays.
     */
    public VideoAnimStateMachine()
    {
        init();
    }

    /**
     * Contract shared by every state. update writes m_current_mv and returns true when the state
     * wants to hand over to nextState(). stateCompleted lets gotoState ask the same question
     * without advancing time.
     */
    private interface CState
    {
        void init();
        boolean update(float dt);
        int nextState();
        boolean stateCompleted();
    }
    /**
     * Live-follow state. It never finishes on its own, and it leaves only when gotoState is asked
     * for another target.
     */
    private class state_TRACKING implements CState
    {
        public void init()
        {

        }

        public boolean update(float dt)
        {
            // Copies element by element into the existing m_current_mv array, so any reference to
            // it held by a caller sees the new values.
            for (int i=0;i<m_latest_tracked_mv.length;++i)
                m_current_mv[i] =  m_latest_tracked_mv[i];
            return false;
        }

        public int nextState()
        {
            return TRACKING;
        }

        public boolean stateCompleted()
        {
            return false;
        }
    }
    private class state_TRACKING_TO_PORTRAIT implements CState
    {
        /**
         * Elapsed transition time, in the units of dt. The blend finishes once this passes 1.0.
         */
        float m_time = 0;
        /**
         * For angles other than 90 or 270, m_final_mv keeps whatever matrix the previous state
         * left in it.
         */
        public void init()
        {
            m_time = 0;

            if (m_screen_angle==90) {
                m_final_mv = eye4x4();
                m_final_mv[0] = 0.0f;
                m_final_mv[1] = 1.0f;
                m_final_mv[5] = 0.0f;
                m_final_mv[4] = 1.0f;
                m_final_mv[10] = -1.0f;

                // The 0/1 entries at indices 0, 1, 4 and 5 swap the first two axes. The scene
                // centre is then placed into indices 3 and 7 in swapped order, cy before cx, to
                // match that swap.
                m_final_mv[3] = -m_scene_cy;
                m_final_mv[7] = -m_scene_cx;
                // The distance uses the larger scene side times 1.2. For example, w = 2 and h = 1
                // gives -(2 * 1.2) = -2.4.
                m_final_mv[11] = -(m_scene_w > m_scene_h ? m_scene_w : m_scene_h) * 1.2f;
            } else if (m_screen_angle==270) {
                m_final_mv = eye4x4();
                m_final_mv[0] = 0.0f;
                m_final_mv[1] = -1.0f;
                m_final_mv[5] = 0.0f;
                m_final_mv[4] = -1.0f;
                m_final_mv[10] = -1.0f;

                m_final_mv[3] = m_scene_cy;
                m_final_mv[7] = m_scene_cx;
                m_final_mv[11] = -(m_scene_w > m_scene_h ? m_scene_w : m_scene_h) * 1.2f;
            }

        }

        public boolean update(float dt)
        {
            m_time += dt;
            // The start point is m_latest_tracked_mv read on every frame, so the blend begins from
            // the pose as it is still being tracked.
            slerp4x4(m_latest_tracked_mv,m_final_mv,m_current_mv,m_time);
            // Example: with dt = 0.016, m_time is 0.992 after 62 calls and 1.008 after 63 calls.
            // The 63rd call therefore returns true, and slerp4x4 clamps that frame to m_final_mv.
            return m_time > 1.0f;
        }

        public int nextState()
        {
            return PORTRAIT;
        }

        public boolean stateCompleted()
        {
            return m_time > 1.0f;
        }
    }
    /**
     * Like the portrait transition, but it blends toward a landscape matrix and hands over to
     * LANDSCAPE.
     */
    private class state_TRACKING_TO_LANDSCAPE implements CState
    {

        float m_time = 0;
        public void init()
        {
            m_time = 0;

            // Landscape matrix: the diagonal is 1, -1, -1 at 0 degrees (or -1, 1, -1 at 180), with
            // the centre offsets in indices 3 and 7. The distance is the larger scene side without
            // the 1.2 factor, for example -2 for w = 2 and h = 1.
            if (m_screen_angle==0) {
                m_final_mv = eye4x4();
                m_final_mv[5] = -1.0f;
                m_final_mv[10] = -1.0f;
                m_final_mv[3] = -m_scene_cx;
                m_final_mv[7] = m_scene_cy;
                m_final_mv[11] = -(m_scene_w > m_scene_h ? m_scene_w : m_scene_h);
            } else if (m_screen_angle==180) {
                m_final_mv = eye4x4();
                m_final_mv[0] = -1.0f;
                m_final_mv[5] = 1.0f;
                m_final_mv[10] = -1.0f;
                m_final_mv[3] = m_scene_cx;
                m_final_mv[7] = -m_scene_cy;
                m_final_mv[11] = -(m_scene_w > m_scene_h ? m_scene_w : m_scene_h);
            }
        }

        public boolean update(float dt)
        {
            m_time += dt;
            slerp4x4(m_latest_tracked_mv,m_final_mv,m_current_mv,m_time);
            return m_time > 1.0f;
        }

        public int nextState()
        {
            return LANDSCAPE;
        }

        public boolean stateCompleted()
        {
            return m_time > 1.0f;
        }
    }
    /**
     * Portrait hold state. It never completes by itself.
     */
    private class state_PORTRAIT implements CState
    {
        float m_time = 0;

        /**
         * This builds the same matrix as state_TRACKING_TO_PORTRAIT for the same angle. Finishing
         * that transition and entering this state therefore leaves m_current_mv where the blend
         * ended.
         */
        public void init()
        {
            m_time = 0;

            if (m_screen_angle==90) {
                m_final_mv = eye4x4();
                m_final_mv[0] = 0.0f;
                m_final_mv[1] = 1.0f;
                m_final_mv[5] = 0.0f;
                m_final_mv[4] = 1.0f;
                m_final_mv[10] = -1.0f;

                m_final_mv[3] = -m_scene_cy;
                m_final_mv[7] = -m_scene_cx;
                m_final_mv[11] = -(m_scene_w > m_scene_h ? m_scene_w : m_scene_h) * 1.2f;
            } else if (m_screen_angle==270) {
                m_final_mv = eye4x4();
                m_final_mv[0] = 0.0f;
                m_final_mv[1] = -1.0f;
                m_final_mv[5] = 0.0f;
                m_final_mv[4] = -1.0f;
                m_final_mv[10] = -1.0f;

                m_final_mv[3] = m_scene_cy;
                m_final_mv[7] = m_scene_cx;
                m_final_mv[11] = -(m_scene_w > m_scene_h ? m_scene_w : m_scene_h) * 1.2f;
            }
        }

        public boolean update(float dt)
        {
            // The loop is bounded by the length of m_latest_tracked_mv but copies from m_final_mv.
            // Both are 16 long while they come from eye4x4.
            for (int i=0;i<m_latest_tracked_mv.length;++i)
                m_current_mv[i] = m_final_mv[i];
            return false;
        }

        public int nextState()
        {
            return PORTRAIT;
        }

        public boolean stateCompleted()
        {
            return false;
        }
    }
    /**
     * Landscape hold state. Its init() repeats the landscape matrix from
     * state_TRACKING_TO_LANDSCAPE.
     */
    private class state_LANDSCAPE implements CState
    {
        float m_time = 0;
        public void init()
        {
            m_time = 0;

            if (m_screen_angle==0) {
                m_final_mv = eye4x4();
                m_final_mv[5] = -1.0f;
                m_final_mv[10] = -1.0f;
                m_final_mv[3] = -m_scene_cx;
                m_final_mv[7] = m_scene_cy;
                m_final_mv[11] = -(m_scene_w > m_scene_h ? m_scene_w : m_scene_h);
            } else if (m_screen_angle==180) {
                m_final_mv = eye4x4();
                m_final_mv[0] = -1.0f;
                m_final_mv[5] = 1.0f;
                m_final_mv[10] = -1.0f;
                m_final_mv[3] = m_scene_cx;
                m_final_mv[7] = -m_scene_cy;
                m_final_mv[11] = -(m_scene_w > m_scene_h ? m_scene_w : m_scene_h);
            }
        }

        public boolean update(float dt)
        {
            for (int i=0;i<m_latest_tracked_mv.length;++i)
                m_current_mv[i] = m_final_mv[i];
            return false;
        }

        public int nextState()
        {
            return LANDSCAPE;
        }

        public boolean stateCompleted()
        {
            return false;
        }
    }
    /**
     * Blends from the held portrait matrix to the landscape one. Unlike the tracking transitions,
     * its start pose is fixed rather than live.
     */
    private class state_PORTRAIT_TO_LANDSCAPE implements CState
    {
        float m_time = 0;
        float [] m_initial_mv = null;
        public void init()
        {
            m_time = 0;

            // The start pose is whatever m_final_mv held when this state began, normally the
            // portrait matrix. It is copied before m_final_mv is replaced. For angles other than 0
            // or 180, m_final_mv stays equal to the copy, and the blend holds still.
            m_initial_mv = m_final_mv.clone();

            if (m_screen_angle==0) {
                m_final_mv = eye4x4();
                m_final_mv[5] = -1.0f;
                m_final_mv[10] = -1.0f;
                m_final_mv[3] = -m_scene_cx;
                m_final_mv[7] = m_scene_cy;
                m_final_mv[11] = -(m_scene_w > m_scene_h ? m_scene_w : m_scene_h);
            } else if (m_screen_angle==180) {
                m_final_mv = eye4x4();
                m_final_mv[0] = -1.0f;
                m_final_mv[5] = 1.0f;
                m_final_mv[10] = -1.0f;

                m_final_mv[3] = m_scene_cx;
                m_final_mv[7] = -m_scene_cy;
                m_final_mv[11] = -(m_scene_w > m_scene_h ? m_scene_w : m_scene_h);
            }

        }

        public boolean update(float dt)
        {
            m_time += dt;
            // Blends between two fixed matrices, so the path is the same on every frame regardless
            // of tracking.
            slerp4x4(m_initial_mv,m_final_mv,m_current_mv,m_time);
            return m_time > 1.0f;
        }

        public int nextState()
        {
            return LANDSCAPE;
        }

        public boolean stateCompleted()
        {
            return m_time > 1.0f;
        }
    }
    /**
     * Mirror of state_PORTRAIT_TO_LANDSCAPE: it copies the held landscape matrix as its start and
     * blends toward the portrait matrix for 90 or 270 degrees.
     */
    private class state_LANDSCAPE_TO_PORTRAIT implements CState
    {
        float m_time = 0;
        float[] m_initial_mv = null;

        public void init()
        {
            m_time = 0;


            // Copied before m_final_mv is reassigned, so the start pose survives the rebuild
            // below.
            m_initial_mv = m_final_mv.clone();

            if (m_screen_angle==90) {
                m_final_mv = eye4x4();
                m_final_mv[0] = 0.0f;
                m_final_mv[1] = 1.0f;
                m_final_mv[5] = 0.0f;
                m_final_mv[4] = 1.0f;
                m_final_mv[10] = -1.0f;

                m_final_mv[3] = -m_scene_cy;
                m_final_mv[7] = -m_scene_cx;
                m_final_mv[11] = -(m_scene_w > m_scene_h ? m_scene_w : m_scene_h) * 1.2f;
            } else if (m_screen_angle==270) {
                m_final_mv = eye4x4();
                m_final_mv[0] = 0.0f;
                m_final_mv[1] = -1.0f;
                m_final_mv[5] = 0.0f;
                m_final_mv[4] = -1.0f;
                m_final_mv[10] = -1.0f;

                m_final_mv[3] = m_scene_cy;
                m_final_mv[7] = m_scene_cx;
                m_final_mv[11] = -(m_scene_w > m_scene_h ? m_scene_w : m_scene_h) * 1.2f;
            }

        }

        public boolean update(float dt)
        {
            m_time += dt;
            slerp4x4(m_initial_mv,m_final_mv,m_current_mv,m_time);
            return m_time > 1.0f;
        }

        public int nextState()
        {
            return PORTRAIT;
        }

        public boolean stateCompleted()
        {
            return m_time > 1.0f;
        }
    }

    /**
     * Returns an index into m_states. gotoState only ever assigns 0 to 6.
     */
    public int getCurrentState(){ return m_current_state; }

    /**
     * Requests a target, normally TRACKING, PORTRAIT or LANDSCAPE. A request matching the current
     * state does nothing at all. Every branch that changes m_current_state falls through to the
     * init() call at the end.
     */
    public void gotoState(int state_id)
    {
        if (state_id!=m_current_state)
        {
            if (m_current_state == TRACKING)
            {
                // From tracking, a hold target always goes through its blending transition first.
                if (state_id == PORTRAIT)
                    m_current_state = TRACKING_TO_PORTRAIT;
                else if (state_id == LANDSCAPE)
                    m_current_state = TRACKING_TO_LANDSCAPE;
                else if (state_id == TRACKING)
                {
                    //we're already there
                    return;
                }
            }
            else if (m_current_state == TRACKING_TO_PORTRAIT)
            {
                // A request for the target of a running transition only lands once the transition
                // has finished; before that, the early return lets the animation continue.
                if (state_id == PORTRAIT && m_states[m_current_state].stateCompleted()) {
                    m_current_state = PORTRAIT;
                } else if (state_id == PORTRAIT && !m_states[m_current_state].stateCompleted()) {
                    //not yet
                    return;
                } else if (state_id == LANDSCAPE) {
                    // Switching to the other transition restarts its m_time at 0 and blends again
                    // from the live tracked pose.
                    m_current_state = TRACKING_TO_LANDSCAPE;
                } else if (state_id == TRACKING) {
                    //user changed mind
                    m_current_state = TRACKING;
                }
            }
            else if (m_current_state == TRACKING_TO_LANDSCAPE)
            {
                if (state_id == LANDSCAPE && m_states[m_current_state].stateCompleted()) {
                    m_current_state = LANDSCAPE;
                } else if (state_id == LANDSCAPE && !m_states[m_current_state].stateCompleted()) {
                    //not yet
                    return;
                } else if (state_id == PORTRAIT) {
                    m_current_state = TRACKING_TO_PORTRAIT;
                } else if (state_id == TRACKING) {
                    //user changed mind
                    m_current_state = TRACKING;
                }
            }
            else if (m_current_state == PORTRAIT)
            {
                if (state_id == TRACKING) {
                    m_current_state = TRACKING;
                } else if (state_id == LANDSCAPE) {
                    // Leaving portrait for landscape animates, while returning to TRACKING
                    // switches at once, with no blend back.
                    m_current_state = PORTRAIT_TO_LANDSCAPE;
                } else if (state_id == PORTRAIT) {
                    //we're already there
                    return;
                }
            }
            else if (m_current_state == LANDSCAPE)
            {
                if (state_id == TRACKING) {
                    m_current_state = TRACKING;
                } else if (state_id == PORTRAIT) {
                    m_current_state = LANDSCAPE_TO_PORTRAIT;
                } else if (state_id == LANDSCAPE) {
                    //we're already there
                    return;
                }
            }
            else if (m_current_state == PORTRAIT_TO_LANDSCAPE)
            {
                // Asking for TRACKING or PORTRAIT here switches at once without reversing the
                // blend. PORTRAIT's init() rebuilds the portrait matrix, so the next update snaps
                // m_current_mv to it.
                if (state_id == TRACKING) {
                    //user changed mind
                    m_current_state = TRACKING;
                } else if (state_id == PORTRAIT) {
                    //user changed mind
                    m_current_state = PORTRAIT;
                } else if (state_id == LANDSCAPE && m_states[m_current_state].stateCompleted()) {
                    m_current_state = LANDSCAPE;
                } else if (state_id == LANDSCAPE && !m_states[m_current_state].stateCompleted()) {
                    //not yet
                    return;
                }
            }
            else if (m_current_state == LANDSCAPE_TO_PORTRAIT)
            {
                if (state_id == TRACKING) {
                    //user changed mind
                    m_current_state = TRACKING;
                } else if (state_id == LANDSCAPE) {
                    //user changed mind
                    m_current_state = LANDSCAPE;
                } else if (state_id == PORTRAIT && m_states[m_current_state].stateCompleted()) {
                    m_current_state = PORTRAIT;
                } else if (state_id == PORTRAIT && !m_states[m_current_state].stateCompleted()) {
                    //not yet
                    return;
                }
            }

            // This also runs when state_id matched no branch, for example an id outside 0 to 6.
            // m_current_state is then unchanged, and its init() restarts it, resetting a running
            // transition's m_time to 0.
            m_states[m_current_state].init();
        }

    }

    /**
     * This builds fresh state objects without calling their init() and without touching
     * m_current_state. The array has nine slots, and only indices 0 to 6 are filled here.
     */
    public void init()
    {
        m_states = new CState[9];
        m_states[0] = new state_TRACKING();
        m_states[1] = new state_TRACKING_TO_PORTRAIT();
        m_states[2] = new state_TRACKING_TO_LANDSCAPE();
        m_states[3] = new state_PORTRAIT();
        m_states[4] = new state_LANDSCAPE();
        m_states[5] = new state_PORTRAIT_TO_LANDSCAPE();
        m_states[6] = new state_LANDSCAPE_TO_PORTRAIT();
    }

    /**
     * This advances the active state by dt. Only the transition states ever return true, and their
     * nextState() leads gotoState into the matching hold state, because stateCompleted() is then
     * true.
     */
    public void update(float dt)
    {
        boolean state_completed = m_states[m_current_state].update(dt);

        if (state_completed)
        {
            int next_state = m_states[m_current_state].nextState();
            // The hold and tracking states return their own id from nextState(), which gotoState
            // would ignore. This call matters only when a transition finishes.
            gotoState(next_state);
        }
    }

    /**
     * Target matrix of the current portrait or landscape state. States replace it with a new array
     * rather than writing into the old one.
     */
    public float[] m_final_mv = eye4x4();
    /**
     * Output written by every update.
     */
    public float[] m_current_mv = eye4x4();
    /**
     * Input pose the caller refreshes. It is read by TRACKING and by the tracking-to-hold
     * transitions.
     */
    public float[] m_latest_tracked_mv = eye4x4();
    private CState[] m_states = null;
    /**
     * Compared against 0, 90, 180 and 270 only. Portrait states handle 90 and 270, and landscape
     * states handle 0 and 180.
     */
    public int m_screen_angle = 0;
    /**
     * The scene width, height and centre set the offsets and distance of the portrait and
     * landscape matrices.
     */
    public float m_marker_h = 1.0f, m_marker_w = 1.0f, m_scene_h = 1.0f, m_scene_w = 1.0f, m_scene_cx = 0.0f, m_scene_cy = 0.0f;
    /**
     * State ids double as indices into m_states, so they must match the order used in init().
     */
    public static int TRACKING = 0, TRACKING_TO_PORTRAIT = 1, TRACKING_TO_LANDSCAPE = 2, PORTRAIT = 3, LANDSCAPE = 4, PORTRAIT_TO_LANDSCAPE = 5, LANDSCAPE_TO_PORTRAIT = 6,
    LANDSCAPE_TO_TRACKING = 7, PORTRAIT_TO_TRACKING = 8;
    /**
     * The machine starts in live tracking.
     */
    public int m_current_state = TRACKING;

}
