/*
 * Passes the driver distraction plugin's ID to WLHostPlugin, nothing more.
 */
package com.solrelio.wlhostlib.plugins;

public class DriverDistractionPlugin extends WLHostPlugin {
    public DriverDistractionPlugin() {
        super("com.solrelio.wlhost.driverDistractionPlugin");
    }
}
