package com.solrelio.weblinkjvc.service.mirroring;

import com.solrelio.weblink.service.interfaces.IWLNLServiceNotification;

/**
 * Shows the notification popup on the car screen for each notification posted on the phone while
 * mirroring runs.
 */
class WLNLServiceNotificationImpl extends IWLNLServiceNotification.Stub {

    private final AppMirroringManager m_mirroringManager;

    WLNLServiceNotificationImpl(AppMirroringManager mirroringManager) {
        m_mirroringManager = mirroringManager;
    }

    @Override
    public void onNotificationPosted(String key) {
        synchronized (m_mirroringManager) {
            if (m_mirroringManager.isAppMirroringStarted()) {
                m_mirroringManager.getNotifications().add(key);
                m_mirroringManager.showNotificationPostedPopup();
            }
        }
    }
}
