/*
 * Asks the head unit for HID input and passes its status changes to the caller that made the
 * request. requestHIDInput stores the notification and then sends the request properties as
 * HID_REQUEST; stopHIDInput clears the notification, after which status commands are refused.
 * onHIDStatusCommandReceived maps the status number onto ERemoteDeviceStatus and reports only
 * changes, calling the notification outside the lock.
 */
package com.solrelio.weblinkjvc.service.hid;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.IWebLinkConnection;
import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.hid.HIDRequestProperties;
import com.solrelio.weblink.core.commandhandling.hid.HIDStatusCommand;

/**
 * Sends the HID request (HID_REQUEST) on the head unit's connection and reports the head unit's
 * HID status to the notification of the request, until stopHIDInput.
 */
abstract class HIDRemoteTouchHandler implements IHIDRemotePointingDeviceHandler {

    private static final String TAG = "HIDRemoteTouchHandler";

    private final IWebLinkConnection m_connection;
    private IHIDRemotePointingDeviceNotification m_notification;
    /**
     * Starts disconnected, so a first status of RDS_Disconnected is accepted without a callback;
     * neither stopHIDInput nor a new request resets it.
     */
    private ERemoteDeviceStatus m_status = ERemoteDeviceStatus.RDS_Disconnected;

    HIDRemoteTouchHandler(IWebLinkConnection connection) {
        m_connection = connection;
    }

    @Override
    public synchronized void requestHIDInput(HIDRequestProperties.Rect targetRect, HIDRequestProperties.Rect captureRect,
                                             int width, int height, IHIDRemotePointingDeviceNotification notification) {
        // The notification is kept even when the send fails, so a later status command still
        // reaches it.
        m_notification = notification;
        // No head unit: there is nobody to ask.
        if (m_connection == null || !m_connection.sendCommand(new Command(WLTypes.HID_REQUEST_COMMAND_ID,
                new HIDRequestProperties(targetRect, captureRect, width, height).toBytes()))) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "the HID request could not be sent");
        }
    }

    @Override
    public synchronized void stopHIDInput() {
        m_notification = null;
    }

    @Override
    public boolean onHIDStatusCommandReceived(HIDStatusCommand command) {
        IHIDRemotePointingDeviceNotification notification;
        ERemoteDeviceStatus status;
        synchronized (this) {
            // Status numbers are indices into ERemoteDeviceStatus.values(). A number outside that
            // range, or any status while no request is pending, is refused with false.
            if (m_notification == null || command.getStatus() < 0 || command.getStatus() >= ERemoteDeviceStatus.values().length) {
                return false;
            }
            status = ERemoteDeviceStatus.values()[command.getStatus()];
            if (status == m_status) {
                return true;
            }
            m_status = status;
            // Copied inside the lock and called after it, so the callback runs without this
            // object's lock even if stopHIDInput runs at the same time.
            notification = m_notification;
        }
        MCSLogger.log(MCSLogger.eInfo, TAG, "HID status %s", status);
        notification.onDeviceStatusChanged(this, status);
        return true;
    }
}
