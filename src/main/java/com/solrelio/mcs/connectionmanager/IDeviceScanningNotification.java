package com.solrelio.mcs.connectionmanager;

/**
 * Receives the results of a connection method's scanDevices.
 */
public interface IDeviceScanningNotification {

    /** Returns whether the method should go on scanning. */
    boolean onDeviceScanningBegin(String connectionMethodID);

    void onDeviceFound(PeerDevice device);

    void onDeviceScanningEnd(String connectionMethodID);
}
