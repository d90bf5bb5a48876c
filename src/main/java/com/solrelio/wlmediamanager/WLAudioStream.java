/*
 * Pairs an app's focus callback with a binder stub, and the stub returned by getNotificationBridge
 * forwards each focus change to that callback. The service's stream interface is stored separately
 * through setStreamInterface and is null until it is set.
 */
package com.solrelio.wlmediamanager;

import com.solrelio.wlmediamanager.interfaces.IWLAudioStream;

/**
 * An app's audio stream: the service's stream interface and the bridge through which the service
 * calls the app's notification.
 */
public class WLAudioStream {

    private final IWLAudioStreamNotification m_notification;
    private final com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotification.Stub m_notificationBridge =
            new com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotification.Stub() {
                @Override
                public void onAudioFocusChanged(EAudioFocusState focusState) {
                    // A null notification is allowed, and focus changes are then dropped.
                    if (m_notification != null) {
                        m_notification.onAudioFocusChanged(focusState);
                    }
                }
            };
    private IWLAudioStream m_streamInterface;

    public WLAudioStream(IWLAudioStreamNotification notification) {
        m_notification = notification;
    }

    public com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotification getNotificationBridge() {
        return m_notificationBridge;
    }

    public void setStreamInterface(IWLAudioStream streamInterface) {
        m_streamInterface = streamInterface;
    }

    public IWLAudioStream getInterface() {
        return m_streamInterface;
    }
}
