package com.solrelio.wlhostlib;

import android.content.Context;

/**
 * The host creates and inits one; nothing else uses it.
 */
public class WLBluetoothManager {
    public WLBluetoothManager(Context context) {
    }

    public void init() {
    }
}
