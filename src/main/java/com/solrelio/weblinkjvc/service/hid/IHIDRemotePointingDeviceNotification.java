package com.solrelio.weblinkjvc.service.hid;

public interface IHIDRemotePointingDeviceNotification {
    void onDeviceStatusChanged(IHIDRemotePointingDeviceHandler handler, IHIDRemotePointingDeviceHandler.ERemoteDeviceStatus status);
}
