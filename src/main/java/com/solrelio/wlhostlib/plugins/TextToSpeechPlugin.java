/*
 * Supplies one fixed plugin ID to the base plugin and adds no behaviour of its own.
 */
package com.solrelio.wlhostlib.plugins;

import com.solrelio.wlhostlib.WLHostHandle;

public class TextToSpeechPlugin extends WLHostPlugin {
    public TextToSpeechPlugin(WLHostHandle handle) {
        super("com.solrelio.wlhost.textToSpeechPlugin");
    }
}
