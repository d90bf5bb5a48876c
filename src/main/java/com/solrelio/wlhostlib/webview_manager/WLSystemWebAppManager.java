/*
 * Drives the host's own screens in a web view of their own. init builds that view, exposes a retry
 * bridge to page script and wraps the view in a controller that has this manager as its delegate.
 * Each show call records the screen, puts the controller back to Loading and loads generated HTML.
 * When the page finishes, the controller's callback makes this manager report that the system app
 * is ready. init must run before any show call, since show uses the controller that init creates.
 */
package com.solrelio.wlhostlib.webview_manager;

import android.content.Context;
import android.text.Html;
import android.webkit.JavascriptInterface;

import com.solrelio.plugininterfaceslib.interfaces.WebViewResourceRequest;
import com.solrelio.wlhostlib.apps_manager.WLApplication;

/**
 * The system app: the host's own screens on the car display (loading, system error, web app error)
 * in a web view of their own, styled by the skin. When a screen has loaded, the manager tells the
 * notification that the system app is ready to be shown; a system error's reload button asks for a
 * manual retry.
 */
public class WLSystemWebAppManager implements WLWebAppController.IWebAppControllerDelegate {

    public enum ESystemScreen {
        None,
        Loading,
        SystemError,
        WebAppError,
    }

    public interface ISystemAppNotification {
        void onSystemAppReadyToBePresented();

        boolean onActivateAppRequest(WLApplication currentApp, WLApplication nextApp);

        void onManualRetryRequested();
    }

    /**
     * The same name registers the script bridge in init and is called by the reload button's
     * onclick, so the two must stay equal.
     */
    private static final String JS_INTERFACE_NAME = "WebLinkSystemApp";

    private ISystemAppNotification m_notification;
    private WLWebAppController m_controller;
    private String m_skinID = "";
    private ESystemScreen m_currentScreen = ESystemScreen.None;

    /**
     * The first argument is not used.
     */
    public void init(Object unused, Context context, ISystemAppNotification notification) {
        m_notification = notification;
        WLWebAppWrapper wrapper = new WLWebAppWrapper(new WLWebView(context));
        // The anonymous object's retry method is what page script reaches, and it forwards to the
        // notification's manual retry.
        wrapper.registerJavascriptInterface(new Object() {
            @JavascriptInterface
            public void retry() {
                m_notification.onManualRetryRequested();
            }
        }, JS_INTERFACE_NAME);
        m_controller = new WLWebAppController(wrapper, this);
    }

    public WLWebAppController getSystemAppController() {
        return m_controller;
    }

    public void prepareForSkin(String skinID) {
        m_skinID = skinID;
    }

    public ESystemScreen getCurrentScreen() {
        return m_currentScreen;
    }

    public void showLoading() {
        show(ESystemScreen.Loading, "<p>Loading…</p>");
    }

    public void showSystemError(String error, String description, boolean showReloadButton) {
        // Both texts are HTML-escaped, so markup in an error or description shows as plain text.
        // The reload button is added only when showReloadButton is true.
        show(ESystemScreen.SystemError, "<h1>" + Html.escapeHtml(error) + "</h1><p>" + Html.escapeHtml(description) + "</p>"
                + (showReloadButton ? "<button onclick='" + JS_INTERFACE_NAME + ".retry()'>Reload</button>" : ""));
    }

    public void showWebAppError(String error, String description) {
        show(ESystemScreen.WebAppError, "<h1>" + Html.escapeHtml(error) + "</h1><p>" + Html.escapeHtml(description) + "</p>");
    }

    private void show(ESystemScreen screen, String body) {
        m_currentScreen = screen;
        // The controller reports readiness only while its state is Loading. Resetting it here
        // makes every loaded page, not just the first, end in onAppReadyToBePresented.
        m_controller.onPageRequested();
        m_controller.getWrapper().getWebView().loadDataWithBaseURL(null,
                "<html><body class='" + Html.escapeHtml(m_skinID) + " " + screen + "'>" + body + "</body></html>",
                "text/html", "UTF-8", null);
    }

    @Override
    public void onAppStateChanged(WLApplication application, WLWebAppController.EWebAppState oldState,
            WLWebAppController.EWebAppState newState) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WLApplication application, WebViewResourceRequest request) {
        // Returning false lets the web view load every URL itself.
        return false;
    }

    @Override
    public void onAppReadyToBePresented(WLApplication application) {
        m_notification.onSystemAppReadyToBePresented();
    }

    @Override
    public void onErrorReceived(WLApplication application, int errorCode, String description) {
    }
}
