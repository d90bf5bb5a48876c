/*
 * Drives ProcessingTimeoutTracker on Robolectric's paused main looper, where idleFor advances
 * virtual time, so timers can be checked to the millisecond. track takes a state, a
 * ProcessingTimeout and a callback, and the callback gets the state once its delay ends. The
 * outcomes show EnterRequested taking its delay from the first ProcessingTimeout value and
 * EnterCompleted from the second, and show that a new track call or stopTracking cancels the
 * pending timer.
 */
package com.solrelio.fsm.stateprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcessingTimeoutTrackerTest {

    /**
     * Holds the states the callback reports, in the order they fire.
     */
    private final List<EProcessingState> m_fired = new ArrayList<>();
    private final ProcessingTimeoutTracker m_tracker = new ProcessingTimeoutTracker();

    @Test
    public void reportsTheTrackedStateAfterItsTimeout() {
        m_tracker.track(EProcessingState.E_EnterRequested, new ProcessingTimeout(1000, 0, 0), m_fired::add);
        // 999 ms is one short of the 1000 ms delay, so nothing may have fired yet; the next 1 ms
        // reaches it exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(m_fired.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of(EProcessingState.E_EnterRequested), m_fired);
    }

    @Test
    public void zeroTimeoutOrStopTrackingReportsNothing() {
        // EnterCompleted takes the middle value, 0 here, so no timer fires even after 5 s.
        m_tracker.track(EProcessingState.E_EnterCompleted, new ProcessingTimeout(1000, 0, 1000), m_fired::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        m_tracker.track(EProcessingState.E_ExitRequested, new ProcessingTimeout(1000, 0, 1000), m_fired::add);
        // stopTracking runs before any virtual time passes, so the ExitRequested timer is
        // cancelled before it can fire.
        m_tracker.stopTracking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(m_fired.isEmpty());
    }

    @Test
    public void aNewStateCancelsTheEarlierTimer() {
        m_tracker.track(EProcessingState.E_EnterRequested, new ProcessingTimeout(1000, 3000, 0), m_fired::add);
        // 500 ms into the 1000 ms timer of EnterRequested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Tracking EnterCompleted replaces the pending timer, and its 3000 ms runs from here; if
        // the old timer stayed, EnterRequested would fire 500 ms later.
        m_tracker.track(EProcessingState.E_EnterCompleted, new ProcessingTimeout(1000, 3000, 0), m_fired::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertTrue(m_fired.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // 500 + 2999 + 1 ms in all, and only EnterCompleted is reported.
        assertEquals(List.of(EProcessingState.E_EnterCompleted), m_fired);
    }
}
