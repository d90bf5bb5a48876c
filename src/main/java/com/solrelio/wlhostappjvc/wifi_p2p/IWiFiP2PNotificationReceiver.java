/*
 * Callbacks that a Wi-Fi P2P notification source invokes for discovered devices, scan start, scan
 * timeout and location permission changes.
 */
package com.solrelio.wlhostappjvc.wifi_p2p;

import com.solrelio.weblink.service.interfaces.WLGenericDeviceParcelable;

public interface IWiFiP2PNotificationReceiver {
    void onDevicesDiscovered(WLGenericDeviceParcelable[] devices);
    void onWifiP2pScanningStarted();
    void locationPermissionNotGranted();
    void locationPermissionGranted();
    void scanningTimeOut();
}
