package com.solrelio.wlhostlib;

import com.solrelio.wlhostlib.plugins.WLHostPlugin;

/**
 * The plugin of SDL apps. The host creates and registers it with its other plugins.
 */
public class SdlPluginWrapper extends WLHostPlugin {
    public SdlPluginWrapper() {
        super("com.solrelio.wlhost.sdlPlugin");
    }
}
