package com.solrelio.wlhostlib;

import android.content.Context;

/**
 * The host creates and inits one; no job asks anything of it yet.
 */
public class WLBluetoothManager {
    public WLBluetoothManager(Context context) {
    }

    public void init() {
    }
}
