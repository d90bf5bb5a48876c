package com.solrelio.wlstatemachine.events.view.requests;

/**
 * The user logs in to the account of a service.
 */
public class UserAccountLogInRequest {
    private final String m_serviceName;

    public UserAccountLogInRequest(String serviceName) {
        m_serviceName = serviceName;
    }

    public String getServiceName() {
        return m_serviceName;
    }
}
