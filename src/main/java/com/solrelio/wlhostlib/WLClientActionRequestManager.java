package com.solrelio.wlhostlib;

/**
 * Client actions: start URLs that ask the head unit to do something rather than start an app.
 */
public class WLClientActionRequestManager {

    /**
     * The schemes that WLApplication reads as a client action.
     */
    public boolean isClientActionURI(String uri) {
        return uri != null && (uri.startsWith("wlexit://") || uri.startsWith("wlclient://"));
    }
}
