package com.solrelio.weblink.service.interfaces;

/**
 * Host-side control of the WLCast service: start/stop casting for the given client packages.
 */
interface IWLCastService {
    void sendStartCast(in String[] request);
    void sendStopCast(in String[] request);
    boolean checkBindAppsAvailable();
    void setLaunchToken(String token);
    void onWebLinkCastStopped();
    int getInterfaceRevision();
}
