package com.solrelio.wlhostlib;

/**
 * The host creates and inits one; no job asks anything of it yet.
 */
public class WLWifiAdapterManager {
    public void init() {
    }
}
