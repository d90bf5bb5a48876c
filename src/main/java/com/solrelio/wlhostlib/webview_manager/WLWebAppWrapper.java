package com.solrelio.wlhostlib.webview_manager;

import android.annotation.SuppressLint;
import android.webkit.ValueCallback;

import com.solrelio.plugininterfaceslib.interfaces.IWebAppWrapper;
import com.solrelio.wlhostlib.apps_manager.WLApplication;

/**
 * A web app (or, with no application, the system app) in its web view.
 */
public class WLWebAppWrapper implements IWebAppWrapper {
    private final WLWebView m_webView;
    private WLApplication m_application;

    @SuppressLint("SetJavaScriptEnabled")
    public WLWebAppWrapper(WLWebView webView) {
        m_webView = webView;
        m_webView.getSettings().setJavaScriptEnabled(true);
        m_webView.getSettings().setDomStorageEnabled(true);
    }

    /**
     * The manifest's agent string, when it has one, replaces the web view's user agent.
     */
    public void initForApp(WLApplication application) {
        m_application = application;
        String agent = application.getManifest().getAgentString();
        if (agent != null && !agent.isEmpty()) {
            m_webView.getSettings().setUserAgentString(agent);
        }
    }

    public WLApplication getApplication() {
        return m_application;
    }

    public WLWebView getWebView() {
        return m_webView;
    }

    /**
     * Null for the system app.
     */
    public String getAppID() {
        return m_application != null ? m_application.getAppID() : null;
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        m_webView.evaluateJavascript(script, resultCallback);
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void registerJavascriptInterface(Object object, String name) {
        m_webView.addJavascriptInterface(object, name);
    }
}
