package com.solrelio.wlhostlib;

/**
 * The host keeps one; nothing else uses it.
 */
public class WLPhoneCallManager {
    public WLPhoneCallManager(WLHostHandle handle) {
    }
}
