/*
 * Declares how Wi-Fi P2P notification receivers are added to or removed from a provider, one at a
 * time or all at once.
 */
package com.solrelio.wlhostappjvc.wifi_p2p;

public interface IWiFiP2PNotificationProvider {
    void registerReceiver(IWiFiP2PNotificationReceiver notificationReceiver);

    void unregisterReceiver(IWiFiP2PNotificationReceiver notificationReceiver);

    void unregisterAllReceivers();
}
