package com.solrelio.wlhostlib.apps_manager;

import com.solrelio.plugininterfaceslib.interfaces.EBackendError;

/**
 * Listener of WLAppsManager. The download calls come on the download thread. Progress gives the
 * 1-based app number, the app count, and the bytes done of the bundle's size (0, 0 before each
 * app).
 */
public interface IWLAppsManagerNotification {
    void onAppDownloadStarted();

    void onAppDownloadProgress(int currentApp, int totalApps, int done, int size);

    void onAppDownloadFailed(EBackendError error);

    void onAppDownloadFinished(boolean appsChanged, boolean homeAppChanged);

    void onAppsChanged(boolean appsChanged, boolean homeAppChanged);
}
