/*
 * Passes the dynamic notifications plugin's ID to WLHostPlugin; the host handle is not kept.
 */
package com.solrelio.wlhostlib.plugins;

import com.solrelio.wlhostlib.WLHostHandle;

public class DynamicNotificationsPlugin extends WLHostPlugin {
    public DynamicNotificationsPlugin(WLHostHandle handle) {
        super("com.solrelio.wlhost.dynamicNotificationsPlugin");
    }
}
