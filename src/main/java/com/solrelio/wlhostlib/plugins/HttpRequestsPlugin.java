/*
 * Passes the HTTP requests plugin's ID to WLHostPlugin; the host handle is not kept.
 */
package com.solrelio.wlhostlib.plugins;

import com.solrelio.wlhostlib.WLHostHandle;

public class HttpRequestsPlugin extends WLHostPlugin {
    public HttpRequestsPlugin(WLHostHandle handle) {
        super("com.solrelio.wlhost.httpRequestsPlugin");
    }
}
