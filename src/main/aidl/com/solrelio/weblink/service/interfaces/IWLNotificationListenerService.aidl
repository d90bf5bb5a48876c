package com.solrelio.weblink.service.interfaces;

import com.solrelio.weblink.service.interfaces.IWLNLServiceNotification;

/**
 * The app's notification listener: tells the registered listeners of notifications posted on the
 * phone.
 */
interface IWLNotificationListenerService {
    void registerNotification(IWLNLServiceNotification notification);
    void unregisterNotification(IWLNLServiceNotification notification);
}
