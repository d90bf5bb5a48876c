package com.solrelio.weblinkjvc.service.mirroring;

import com.solrelio.weblinkjvc.service.WLServiceAppInfo;

/**
 * What AppDetector sees on the phone.
 */
interface IAppDetectorNotification {
    /**
     * Another app came to the foreground; appInfo is its catalog app, or null.
     */
    void onCurrentApplicationChanged(String packageID, WLServiceAppInfo appInfo);

    /**
     * An editable field took the focus, so the app wants the keyboard.
     */
    void onKeyboardRequested();

    void onDriverDistractionFlagsChanged(int flags);
}
