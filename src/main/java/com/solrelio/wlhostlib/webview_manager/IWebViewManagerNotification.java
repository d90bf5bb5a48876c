package com.solrelio.wlhostlib.webview_manager;

import com.solrelio.wlhostlib.apps_manager.WLApplication;

/**
 * The host's side of the web view manager: the web apps' lifecycle, their loading and errors, and
 * the requests to switch apps.
 */
public interface IWebViewManagerNotification {
    void onWLWebViewManagerInitialized();

    void onWebAppInitialized(WLWebAppWrapper webAppWrapper);

    void onWebAppActivated(WLWebAppWrapper webAppWrapper);

    void onWebAppDeactivated(WLWebAppWrapper webAppWrapper);

    void onWebAppTerminated(WLWebAppWrapper webAppWrapper);

    void onWebAppStartedLoading(WLWebAppWrapper webAppWrapper);

    void onWebAppFinishedLoading(WLWebAppWrapper webAppWrapper);

    void onWebAppLoadingFailed(WLWebAppWrapper webAppWrapper, int errorCode, String description);

    void onWebAppError(WLWebAppWrapper webAppWrapper, int errorCode, String description);

    /**
     * True when the request was taken.
     */
    boolean onActivateAppRequest(WLApplication currentApp, WLApplication nextApp);

    /**
     * True when the host takes the URL, so the page doesn't load it.
     */
    boolean shouldOverrideUrlLoading(WLApplication application, String url);

    void onActivatePrevAppRequest();

    void onSystemAppActivated(WLSystemWebAppManager.ESystemScreen screen);

    void onManualRetryRequested();
}
