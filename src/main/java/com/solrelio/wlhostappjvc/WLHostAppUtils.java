package com.solrelio.wlhostappjvc;

import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.weblink.sdk.WEBLINK;

public final class WLHostAppUtils {
    private WLHostAppUtils() {
    }

    /**
     * The identity of the connected head unit, or null when none is connected (or it sent none).
     */
    public static DeviceIdentity getDeviceIdentity() {
        return WEBLINK.getInstanceInternal().getClientIdentity();
    }
}
