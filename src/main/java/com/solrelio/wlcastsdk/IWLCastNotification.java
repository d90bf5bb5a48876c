package com.solrelio.wlcastsdk;

/**
 * Events of the WLCast SDK, registered with {@link WLCastSDK#registerNotificationListener}.
 */
public interface IWLCastNotification {
    void onCastServiceConnected();

    void onCastServiceDisconnected();

    void onConnectionFail();

    void onCastStart();

    void onCastStop();
}
