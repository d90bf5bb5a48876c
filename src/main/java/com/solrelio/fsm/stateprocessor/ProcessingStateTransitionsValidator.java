/*
 * Checks moves of a processing state machine against a fixed table of allowed successors. The
 * static block fills the table once, when the class loads, and every instance shares it.
 * isTransitionValid looks up the current state's list and accepts the new state only if it is in
 * that list; otherwise it logs and returns false. The only way back to E_Undefined is through
 * E_ExitRequested and one of its four exit outcomes.
 */
package com.solrelio.fsm.stateprocessor;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class ProcessingStateTransitionsValidator implements IProcessingStateTransitionsValidator {

    /**
     * Keys are current states and values are their allowed next states; lookups use contains, so
     * the order within a list does not matter.
     */
    private static final HashMap<EProcessingState, ArrayList<EProcessingState>> m_transitionsTable = new HashMap<>();

    static {

        // E_Undefined may only start with E_EnterRequested; for example, E_Undefined to
        // E_EnterCompleted is rejected.
        ArrayList<EProcessingState> list = new ArrayList<>();
        list.add(EProcessingState.E_EnterRequested);
        m_transitionsTable.put(EProcessingState.E_Undefined, list);

        // An enter request may complete, fail, time out, be cut short by an exit request, or go to
        // E_ReadyToTransitionInternal before completing.
        list = new ArrayList<>();
        list.add(EProcessingState.E_EnterCompleted);
        list.add(EProcessingState.E_EnterFailed);
        list.add(EProcessingState.E_EnterTimeoutInternal);
        list.add(EProcessingState.E_EnterTimeoutExternal);
        list.add(EProcessingState.E_ExitRequested);
        list.add(EProcessingState.E_ReadyToTransitionInternal);
        m_transitionsTable.put(EProcessingState.E_EnterRequested, list);

        list = new ArrayList<>();
        list.add(EProcessingState.E_ExitRequested);
        list.add(EProcessingState.E_ProcessingError);
        list.add(EProcessingState.E_ProcessingTimeoutInternal);
        list.add(EProcessingState.E_ProcessingTimeoutExternal);
        list.add(EProcessingState.E_ReadyToTransitionInternal);
        m_transitionsTable.put(EProcessingState.E_EnterCompleted, list);

        // Failed or timed-out enters may only move to E_ExitRequested, so there is no retry of
        // enter without first exiting.
        list = new ArrayList<>();
        list.add(EProcessingState.E_ExitRequested);
        m_transitionsTable.put(EProcessingState.E_EnterFailed, list);

        list = new ArrayList<>();
        list.add(EProcessingState.E_ExitRequested);
        m_transitionsTable.put(EProcessingState.E_EnterTimeoutInternal, list);

        list = new ArrayList<>();
        list.add(EProcessingState.E_ExitRequested);
        m_transitionsTable.put(EProcessingState.E_EnterTimeoutExternal, list);

        // An exit request resolves to one of four outcomes and cannot lead straight back to an
        // enter state.
        list = new ArrayList<>();
        list.add(EProcessingState.E_ExitCompleted);
        list.add(EProcessingState.E_ExitFailed);
        list.add(EProcessingState.E_ExitTimeoutInternal);
        list.add(EProcessingState.E_ExitTimeoutExternal);
        m_transitionsTable.put(EProcessingState.E_ExitRequested, list);

        // Each exit outcome returns to E_Undefined, which closes the cycle so a new
        // E_EnterRequested can follow.
        list = new ArrayList<>();
        list.add(EProcessingState.E_Undefined);
        m_transitionsTable.put(EProcessingState.E_ExitCompleted, list);

        list = new ArrayList<>();
        list.add(EProcessingState.E_Undefined);
        m_transitionsTable.put(EProcessingState.E_ExitFailed, list);

        list = new ArrayList<>();
        list.add(EProcessingState.E_Undefined);
        m_transitionsTable.put(EProcessingState.E_ExitTimeoutInternal, list);

        list = new ArrayList<>();
        list.add(EProcessingState.E_Undefined);
        m_transitionsTable.put(EProcessingState.E_ExitTimeoutExternal, list);

        // Processing errors, processing timeouts and E_ReadyToTransitionInternal all lead only to
        // E_ExitRequested.
        list = new ArrayList<>();
        list.add(EProcessingState.E_ExitRequested);
        m_transitionsTable.put(EProcessingState.E_ProcessingError, list);

        list = new ArrayList<>();
        list.add(EProcessingState.E_ExitRequested);
        m_transitionsTable.put(EProcessingState.E_ProcessingTimeoutInternal, list);

        list = new ArrayList<>();
        list.add(EProcessingState.E_ExitRequested);
        m_transitionsTable.put(EProcessingState.E_ProcessingTimeoutExternal, list);

        list = new ArrayList<>();
        list.add(EProcessingState.E_ExitRequested);
        m_transitionsTable.put(EProcessingState.E_ReadyToTransitionInternal, list);
    }

    /**
     * Same-state moves are always rejected because no list contains its own key; a null or
     * unlisted current state fails containsKey and yields false. The get after containsKey cannot
     * return null because the table holds no null values.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean isTransitionValid(EProcessingState currentState, EProcessingState newState) {
        if (m_transitionsTable.containsKey(currentState) && m_transitionsTable.get(currentState).contains(newState)) {
            return true;
        }

        // The log carries no state names, and callers only receive false.
        Log.e("ProcessingStateTransitionsValidator", "Transition invalid");
        return false;
    }

}
