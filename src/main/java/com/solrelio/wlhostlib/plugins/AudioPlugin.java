/*
 * Passes the audio plugin's ID to WLHostPlugin; the host handle is not kept.
 */
package com.solrelio.wlhostlib.plugins;

import com.solrelio.wlhostlib.WLHostHandle;

public class AudioPlugin extends WLHostPlugin {
    public AudioPlugin(WLHostHandle handle) {
        super("com.solrelio.wlhost.audioPlugin");
    }
}
