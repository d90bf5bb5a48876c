package com.solrelio.wlhostlib;

/**
 * The head unit's back and forward keys. True when the current web app handled the key.
 */
public interface IWLInputHandler {
    boolean onBackEvent();

    boolean onForwardEvent();
}
