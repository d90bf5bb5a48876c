package com.solrelio.wlhostlib;

import com.solrelio.wlhostlib.plugins.WLHostPlugin;

/**
 * The plugin of SDL apps. The host has a slot for it but creates none, so it is never registered.
 */
public class SdlPluginWrapper extends WLHostPlugin {
    public SdlPluginWrapper() {
        super("com.solrelio.wlhost.sdlPlugin");
    }
}
