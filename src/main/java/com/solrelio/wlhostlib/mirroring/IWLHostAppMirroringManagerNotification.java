package com.solrelio.wlhostlib.mirroring;

/**
 * Told when a mirrored app could not be started: the user refused, or the start failed.
 */
public interface IWLHostAppMirroringManagerNotification {
    void notifyStartAppMirroringCancelled(String appID);

    void notifyStartAppMirroringFailed(String appID);
}
