package com.solrelio.weblink.service.interfaces;

/**
 * A notification was posted on the phone; key is its StatusBarNotification key.
 */
interface IWLNLServiceNotification {
    void onNotificationPosted(String key);
}
