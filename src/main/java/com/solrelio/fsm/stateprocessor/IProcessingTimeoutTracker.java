/*
 * Starts timing a phase with the given limits and callback; stopTracking cancels it.
 */
package com.solrelio.fsm.stateprocessor;

public interface IProcessingTimeoutTracker {

    void track(EProcessingState state, ProcessingTimeout timeout, IProcessingTimeoutCallback callback);

    void stopTracking();
}
