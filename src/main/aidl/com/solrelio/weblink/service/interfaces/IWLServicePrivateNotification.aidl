package com.solrelio.weblink.service.interfaces;

/**
 * The host's listener for app mirroring, handed to the service through IWLServicePrivate.
 */
interface IWLServicePrivateNotification {
    /** Mirroring is stopping. */
    void onWebLinkCastStopped();
    /** The app in the foreground of the phone while mirroring: its catalog ID, else its package. */
    void onCurrentApplicationChanged(String appID);
}
