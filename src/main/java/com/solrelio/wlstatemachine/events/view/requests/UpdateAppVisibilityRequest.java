package com.solrelio.wlstatemachine.events.view.requests;

/**
 * The user shows (visible) or hides an app of the catalog.
 */
public class UpdateAppVisibilityRequest {
    private final String m_appID;
    private final boolean m_visible;

    public UpdateAppVisibilityRequest(String appID, boolean visible) {
        m_appID = appID;
        m_visible = visible;
    }

    public String getAppID() {
        return m_appID;
    }

    public boolean isVisible() {
        return m_visible;
    }
}
