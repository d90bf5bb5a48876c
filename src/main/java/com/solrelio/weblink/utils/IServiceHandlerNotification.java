package com.solrelio.weblink.utils;

/**
 * Hears when an interface of the service becomes ready, fails to bind or is lost.
 */
public interface IServiceHandlerNotification {

    /**
     * The service's interfaces; each is bound with its interface name as the intent action.
     */
    enum EServiceInterface {
        AUDIO_MANAGER("com.solrelio.wlmediamanager.interfaces.IWLAudioManager");

        private final String m_interfaceName;

        EServiceInterface(String interfaceName) {
            m_interfaceName = interfaceName;
        }

        public String getInterfaceName() {
            return m_interfaceName;
        }
    }

    void onWLServiceReady(EServiceInterface serviceInterface);

    void onWLServiceError(EServiceInterface serviceInterface);

    void onWLServiceLost(EServiceInterface serviceInterface);
}
