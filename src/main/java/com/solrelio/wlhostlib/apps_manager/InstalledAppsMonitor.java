package com.solrelio.wlhostlib.apps_manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLHostHandle;

/**
 * Watches which native apps of the catalog can be started on the phone: a native app's ID is its
 * package. They are checked on the main thread after the host's init and again after each catalog
 * load, since a download makes its apps startable until checked; later installs and removals are
 * reported as they happen.
 */
public class InstalledAppsMonitor {

    /**
     * Told when an app becomes startable (installed) or stops being so (removed).
     */
    public interface IAppAvailabilityChangeNotification {
        void onAppAvailabilityChanged(String appID, boolean canStart);
    }

    private final WLHostHandle m_hostHandle;
    private IAppAvailabilityChangeNotification m_notification;

    private final BroadcastReceiver m_packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IAppAvailabilityChangeNotification notification = m_notification;
            if (notification != null && intent.getData() != null) {
                notification.onAppAvailabilityChanged(intent.getData().getSchemeSpecificPart(),
                        Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()));
            }
        }
    };

    private final Runnable m_scan = new Runnable() {
        @Override
        public void run() {
            IAppAvailabilityChangeNotification notification = m_notification;
            if (notification == null) {
                return;
            }
            for (WLApplication app : WLHost.getInstance().getAppManager().getBaseApplicationCatalog()) {
                // "wlcast://" alone mirrors whatever app the user opens: it is no package.
                if (app.isNativeApp() && !"wlcast://".equals(app.getManifest().getStartURL())) {
                    notification.onAppAvailabilityChanged(app.getAppID(), isInstalled(app.getAppID()));
                }
            }
        }
    };

    public InstalledAppsMonitor(WLHostHandle hostHandle) {
        m_hostHandle = hostHandle;
    }

    public void startMonitoring(IAppAvailabilityChangeNotification notification) {
        m_notification = notification;
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        m_hostHandle.getContext().registerReceiver(m_packageReceiver, filter);
        checkCatalogApps();
    }

    /** Checks the catalog's native apps again, on the main thread. */
    public void checkCatalogApps() {
        m_hostHandle.getHandler().post(m_scan);
    }

    public void stopMonitoring() {
        m_hostHandle.getHandler().removeCallbacks(m_scan);
        m_hostHandle.getContext().unregisterReceiver(m_packageReceiver);
        m_notification = null;
    }

    private boolean isInstalled(String packageName) {
        try {
            m_hostHandle.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
