/*
 * Answers whether a processing cycle may move from one phase to another.
 */
package com.solrelio.fsm.stateprocessor;

public interface IProcessingStateTransitionsValidator {

    boolean isTransitionValid(EProcessingState currentState, EProcessingState newState);
}
