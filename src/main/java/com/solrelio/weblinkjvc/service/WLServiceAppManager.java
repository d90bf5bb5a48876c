package com.solrelio.weblinkjvc.service;

import com.solrelio.wlhostlib.apps_manager.WLApplication;
import com.solrelio.wlhostlib.apps_manager.WLAppsManager;

/**
 * The service's view of the host's app catalog (WLAppsManager, the host's; none set: no apps).
 */
public class WLServiceAppManager {

    private WLAppsManager m_appsManager;

    public synchronized void setAppsManager(WLAppsManager appsManager) {
        m_appsManager = appsManager;
    }

    public synchronized WLServiceAppInfo getAppInfoForId(String appID) {
        return m_appsManager != null ? toAppInfo(m_appsManager.getAppWithID(appID)) : null;
    }

    /**
     * The app whose start URL is this URL (for example "wlmirror://", the generic mirroring app).
     */
    public synchronized WLServiceAppInfo getAppInfoForStartURL(String startURL) {
        return m_appsManager != null ? toAppInfo(m_appsManager.getAppFromUri(startURL)) : null;
    }

    private static WLServiceAppInfo toAppInfo(WLApplication app) {
        return app != null ? new WLServiceAppInfo(app.getAppID(), app.getManifest().getMaxDDRestrictionLevel()) : null;
    }
}
