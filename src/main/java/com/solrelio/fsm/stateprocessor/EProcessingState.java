/*
 * Enter and exit each have requested, completed and failed states plus an internal and an external
 * timeout, while processing has only an error state and its two timeouts.
 */
package com.solrelio.fsm.stateprocessor;

/**
 * Phases of one processing cycle, checked by ProcessingStateTransitionsValidator.
 */
public enum EProcessingState {
    E_Undefined,
    E_EnterRequested,
    E_EnterCompleted,
    E_EnterFailed,
    E_EnterTimeoutInternal,
    E_EnterTimeoutExternal,
    E_ExitRequested,
    E_ExitCompleted,
    E_ExitFailed,
    E_ExitTimeoutInternal,
    E_ExitTimeoutExternal,
    E_ProcessingError,
    E_ProcessingTimeoutInternal,
    E_ProcessingTimeoutExternal,
    E_ReadyToTransitionInternal
}
