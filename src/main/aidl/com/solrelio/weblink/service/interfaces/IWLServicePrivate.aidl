package com.solrelio.weblink.service.interfaces;

import android.content.Intent;
import com.solrelio.weblink.service.interfaces.IAnalyticsManager;
import com.solrelio.weblink.service.interfaces.IPermissionManager;
import com.solrelio.weblink.service.interfaces.IWLKeyboardManager;
import com.solrelio.weblink.service.interfaces.IWLServicePrivateNotification;

/**
 * The service's interface for the host app in the same package: home app start, app mirroring,
 * keyboards and the head unit's display size.
 */
interface IWLServicePrivate {
    int getInterfaceRevision();
    void onHomeAppInitialized();
    boolean isAppMirroringStarted();
    void stopAppMirroring();
    /** Returns an AppMirroringManager.EMirroringErrorCode ordinal. */
    int startAppMirroring(in Intent data);
    IWLKeyboardManager getKeyboardManager();
    /** "width=W|height=H" of the connected head unit. */
    String getClientDisplayResolution();
    /** The host's listener for app mirroring (null: none). */
    void setServicePrivateNotification(IWLServicePrivateNotification notification);
    /** The host's permission requests (its main activity's), for what mirroring needs. */
    void setPermissionManager(IPermissionManager permissionManager);
    void setAnalyticsManager(IAnalyticsManager analyticsManager);
    /** The host's screen came to the front (true) or left it. */
    void setIsHostForeground(boolean isForeground);
}
