package com.solrelio.weblink.service.interfaces;

/**
 * The app's accessibility service, as the mirroring sees it.
 */
interface IWLAccessibilityService {
    String getAccessibilityServiceID();
    /** Keeps the on-screen keyboard hidden until allowKeyboard. */
    void blockKeyboard();
    void allowKeyboard();
    /** An AccessibilityService.GLOBAL_ACTION_* (back, home). */
    void performGlobalAction(int action);
}
