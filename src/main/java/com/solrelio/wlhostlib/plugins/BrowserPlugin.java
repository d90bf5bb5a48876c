/*
 * Passes the browser plugin's ID to WLHostPlugin; the host handle is not kept.
 */
package com.solrelio.wlhostlib.plugins;

import com.solrelio.wlhostlib.WLHostHandle;

public class BrowserPlugin extends WLHostPlugin {
    public BrowserPlugin(WLHostHandle handle) {
        super("com.solrelio.wlhost.browserPlugin");
    }
}
