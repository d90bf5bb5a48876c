package com.solrelio.wlstatemachine.events.view.requests;

/**
 * The user logs out of the account of a service.
 */
public class UserAccountLogOutRequest {
    private final String m_serviceName;

    public UserAccountLogOutRequest(String serviceName) {
        m_serviceName = serviceName;
    }

    public String getServiceName() {
        return m_serviceName;
    }
}
