package com.solrelio.weblinkjvc.service.mirroring;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblinkjvc.service.WLServiceAppManager;

/**
 * Follows the app in the foreground of the phone and the keyboard requests, from what the
 * accessibility service sees, and tells the notification.
 */
public class AppDetector {

    private final WLServiceAppManager m_serviceAppManager;
    private final IAppDetectorNotification m_notification;
    private String m_currentPackageID;

    public AppDetector(WLServiceAppManager serviceAppManager, AppMirroringManager notification) {
        m_serviceAppManager = serviceAppManager;
        m_notification = notification;
    }

    /**
     * A window of this package came to the front.
     */
    public void onWindowStateChanged(String packageID) {
        synchronized (this) {
            if (packageID == null || packageID.equals(m_currentPackageID)) {
                return;
            }
            m_currentPackageID = packageID;
        }
        m_notification.onCurrentApplicationChanged(packageID, m_serviceAppManager.getAppInfoForId(packageID));
    }

    public void onKeyboardRequested() {
        m_notification.onKeyboardRequested();
    }

    /**
     * True for a package of one of the phone's home screens.
     */
    static boolean isLauncherPackageName(Context context, String packageID) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(home, PackageManager.MATCH_DEFAULT_ONLY)) {
            if (info.activityInfo.packageName.equals(packageID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for the WebLink host app itself (this app), whose screens the phone shows while the
     * head unit runs web apps.
     */
    static boolean isWebLinkLauncherApp(String packageID) {
        return packageID != null && packageID.equals(WEBLINK.getInstance().getContext().getPackageName());
    }
}
