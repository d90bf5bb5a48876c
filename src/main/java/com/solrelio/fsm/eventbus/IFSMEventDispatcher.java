package com.solrelio.fsm.eventbus;

/**
 * Hands an event to the state machine.
 */
public interface IFSMEventDispatcher {
    void dispatchEvent(Object event);
}
