/*
 * Passes the media player plugin's ID to WLHostPlugin; the host handle is not kept.
 */
package com.solrelio.wlhostlib.plugins;

import com.solrelio.wlhostlib.WLHostHandle;

public class MediaPlayerPlugin extends WLHostPlugin {
    public MediaPlayerPlugin(WLHostHandle handle) {
        super("com.solrelio.wlhost.mediaPlayerPlugin");
    }
}
