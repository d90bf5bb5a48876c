package com.solrelio.mcs.connectionmanager;

import com.solrelio.mcs.common.IMCSDataLayer;

/**
 * Tells the subscribers of a connection method (the scenarios) about its connections.
 */
public interface IConnectionMethodNotification {

    boolean onDeviceConnected(ConnectionMethod connectionMethod, PeerDevice device, IMCSDataLayer dataLayer);

    void onDeviceConnectFailed(ConnectionMethod connectionMethod, PeerDevice device, EConnectionResult result);

    void onDeviceDisconnected(ConnectionMethod connectionMethod, PeerDevice device);
}
