package com.solrelio.weblink.service.interfaces;

/**
 * The app's on-screen keyboards, by input method ID, and the current one.
 */
interface IWLKeyboardManager {
    String[] getRegisteredKeyboardIDs();
    String getKeyboardName(String id);
    /** The chosen keyboard's ID, or null when none is chosen. */
    String getCurrentKeyboard();
    /** False for an ID that is not a registered keyboard. */
    boolean setCurrentKeyboard(String id);
}
