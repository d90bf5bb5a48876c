package com.solrelio.fsm.stateprocessor;

import android.os.Handler;
import android.os.Looper;

/**
 * Keeps at most one timeout pending, armed for the phase of the state last passed to track().
 */
public class ProcessingTimeoutTracker implements IProcessingTimeoutTracker {

	private static final String TAG = "FSMStateTracker";

	// The callback that will be called when the timeout occurs
	private IProcessingTimeoutCallback m_callback = null;
	
	// The timeout
	private ProcessingTimeout m_timeout = null;
	
	
	// The tracked state
	private EProcessingState m_trackedState = EProcessingState.E_Undefined;
	

	/**
	 * Bound to the main looper, so onTimeout always runs on the main thread whatever thread calls
	 * track().
	 */
	private final Handler m_handler = new Handler(Looper.getMainLooper());	

	// This runnable is used for timeout tracking
	private final Runnable m_timeoutTracker = new Runnable() {
	    @Override
	    public void run() {
            // After stopTracking() the callback is null, so a run that still fires does nothing.
            // Runs under the lock of track() and stopTracking(), so it sees one state's callback.
            synchronized (ProcessingTimeoutTracker.this) {
                if(m_callback != null)
                    m_callback.onTimeout(m_trackedState);
            }
	    }
	};
		
	@Override
	public synchronized void track(EProcessingState state, ProcessingTimeout timeout,
			IProcessingTimeoutCallback callback) {

        // Cancels whatever the previous state armed before any new timer is posted.
        m_handler.removeCallbacksAndMessages(null);

		m_callback = callback;
		m_timeout = timeout;
		
		// Only these three states arm a timer. A null timeout or a value of zero or less arms
		// none, and any other state only cancels.
		if(state == EProcessingState.E_EnterRequested) {
            if ((m_timeout != null) && (m_timeout.enterTimeout > 0))
                m_handler.postDelayed(m_timeoutTracker, m_timeout.enterTimeout);
        } else if (state == EProcessingState.E_EnterCompleted) {
            if ((m_timeout != null) && (m_timeout.processTimeout > 0))
                m_handler.postDelayed(m_timeoutTracker, m_timeout.processTimeout);
        } else if (state == EProcessingState.E_ExitRequested) {
            if ((m_timeout != null) && (m_timeout.exitTimeout > 0))
                m_handler.postDelayed(m_timeoutTracker, m_timeout.exitTimeout);
        }
		
		m_trackedState = state;
	}

	@Override
	public synchronized void stopTracking() {
        m_callback = null;
        m_timeout = null;
        m_trackedState = EProcessingState.E_Undefined;

	    m_handler.removeCallbacks(m_timeoutTracker);

	}
}   // class ProcessingTimeoutTracker
