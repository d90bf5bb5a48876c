package com.solrelio.plugininterfaceslib.interfaces;

/**
 * A URL that a web app's page is about to load.
 */
public class WebViewResourceRequest {
    private final String m_url;

    public WebViewResourceRequest(String url) {
        m_url = url;
    }

    public String getUrl() {
        return m_url;
    }
}
