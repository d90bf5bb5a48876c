package com.solrelio.weblinkjvc.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.solrelio.weblink.service.interfaces.IWLNLServiceNotification;
import com.solrelio.weblink.service.interfaces.IWLNotificationListenerService;

/**
 * The app's notification listener: tells its registered listeners of each notification posted on
 * the phone. It hands itself to the mirroring through WLService while it is connected.
 */
public class WLNotificationListenerService extends NotificationListenerService {

    private final RemoteCallbackList<IWLNLServiceNotification> m_notifications = new RemoteCallbackList<>();

    private final IWLNotificationListenerService.Stub m_binder = new IWLNotificationListenerService.Stub() {
        @Override
        public void registerNotification(IWLNLServiceNotification notification) {
            m_notifications.register(notification);
        }

        @Override
        public void unregisterNotification(IWLNLServiceNotification notification) {
            m_notifications.unregister(notification);
        }
    };

    @Override
    public void onListenerConnected() {
        WLService.onNotificationListenerServiceChanged(m_binder);
    }

    @Override
    public void onListenerDisconnected() {
        WLService.onNotificationListenerServiceChanged(null);
    }

    @Override
    public synchronized void onNotificationPosted(StatusBarNotification notification) {
        for (int i = m_notifications.beginBroadcast() - 1; i >= 0; i--) {
            try {
                m_notifications.getBroadcastItem(i).onNotificationPosted(notification.getKey());
            } catch (RemoteException e) {
                // a listener in a process that ended: the list drops it
            }
        }
        m_notifications.finishBroadcast();
    }
}
