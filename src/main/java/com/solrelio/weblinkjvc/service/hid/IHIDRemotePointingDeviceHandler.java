package com.solrelio.weblinkjvc.service.hid;

import com.solrelio.weblink.core.commandhandling.hid.HIDRequestProperties;
import com.solrelio.weblink.core.commandhandling.hid.HIDStatusCommand;

/**
 * Asks the head unit for touch input through its HID device, and follows the head unit's HID
 * status.
 */
public interface IHIDRemotePointingDeviceHandler {

    /**
     * The head unit's HID status (HID_STATUS payload): 0 its HID device is not connected to the
     * phone, 1 it is connected and sends touches.
     */
    enum ERemoteDeviceStatus {
        RDS_Disconnected,
        RDS_Connected
    }

    /**
     * Touches in the target rect (car screen) go to the capture rect (phone screen of width x
     * height).
     */
    void requestHIDInput(HIDRequestProperties.Rect targetRect, HIDRequestProperties.Rect captureRect,
                         int width, int height, IHIDRemotePointingDeviceNotification notification);

    void stopHIDInput();

    /**
     * False for a status this handler does not know, or while no input is requested.
     */
    boolean onHIDStatusCommandReceived(HIDStatusCommand command);
}
