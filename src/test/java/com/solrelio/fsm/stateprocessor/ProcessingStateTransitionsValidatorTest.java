/*
 * Checks the transition table of ProcessingStateTransitionsValidator only through
 * isTransitionValid: a few listed moves must pass, some others must fail, and a null on either
 * side must fail.
 */
package com.solrelio.fsm.stateprocessor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcessingStateTransitionsValidatorTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own validator.
     */
    private final ProcessingStateTransitionsValidator m_validator = new ProcessingStateTransitionsValidator();

    @Test
    public void allowsOnlyTheTablesMoves() {
        assertTrue(m_validator.isTransitionValid(EProcessingState.E_Undefined, EProcessingState.E_EnterRequested));
        assertTrue(m_validator.isTransitionValid(EProcessingState.E_EnterRequested, EProcessingState.E_ReadyToTransitionInternal));
        assertTrue(m_validator.isTransitionValid(EProcessingState.E_ExitTimeoutExternal, EProcessingState.E_Undefined));
        // From Undefined the only move checked as valid is EnterRequested, so jumping straight to
        // EnterCompleted is refused.
        assertFalse(m_validator.isTransitionValid(EProcessingState.E_Undefined, EProcessingState.E_EnterCompleted));
        // A move from a state to itself is refused here, so repeating EnterCompleted does not
        // count as a transition.
        assertFalse(m_validator.isTransitionValid(EProcessingState.E_EnterCompleted, EProcessingState.E_EnterCompleted));
        // Unlike ExitTimeoutExternal above, ProcessingError is refused a move back to Undefined.
        assertFalse(m_validator.isTransitionValid(EProcessingState.E_ProcessingError, EProcessingState.E_Undefined));
    }

    @Test
    public void refusesUnknownStates() {
        // A null in either position makes the check return false rather than throw.
        assertFalse(m_validator.isTransitionValid(null, EProcessingState.E_EnterRequested));
        assertFalse(m_validator.isTransitionValid(EProcessingState.E_Undefined, null));
    }
}
