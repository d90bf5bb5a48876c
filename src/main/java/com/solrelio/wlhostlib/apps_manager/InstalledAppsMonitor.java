package com.solrelio.wlhostlib.apps_manager;

/**
 * Watches which native apps of the catalog can be started on the phone.
 */
public class InstalledAppsMonitor {

    /**
     * Told when an app becomes startable (installed) or stops being so (removed).
     */
    public interface IAppAvailabilityChangeNotification {
        void onAppAvailabilityChanged(String appID, boolean canStart);
    }
}
