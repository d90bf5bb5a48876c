package com.solrelio.weblink.service.interfaces;

import android.content.Intent;

/**
 * The result of a Settings screen opened by IPermissionManager; true when the receiver handled it.
 */
interface IPermissionResultReceiver {
    boolean onPermissionResult(int requestCode, int resultCode, in Intent data);
}
