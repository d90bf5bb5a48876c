/*
 * Receives the processing phase whose timeout was reported.
 */
package com.solrelio.fsm.stateprocessor;

public interface IProcessingTimeoutCallback {

    void onTimeout(EProcessingState state);
}
