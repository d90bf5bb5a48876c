package com.solrelio.weblink.service.interfaces;

import com.solrelio.weblink.service.interfaces.IPermissionResultReceiver;

/**
 * Asks the user for a permission that a feature needs, through the Settings screen of a Settings
 * action; each action has a request code (-1 for an action it does not know).
 */
interface IPermissionManager {
    int getOptionalPermissionRequestCode(String action);
    boolean checkOptionalPermission(int requestCode);
    /** Opens the Settings screen; the result goes to the registered receivers. */
    void requestOptionalPermission(int requestCode);
    void registerPermissionResultReceiver(IPermissionResultReceiver receiver);
}
