package com.solrelio.wlhostlib;

/**
 * The host creates and inits one; nothing else uses it.
 */
public class WLWifiAdapterManager {
    public void init() {
    }
}
