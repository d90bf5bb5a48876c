package com.solrelio.weblink.service.interfaces;

import com.solrelio.weblink.core.WLTypes;

/**
 * The service's settings that other parts of the service read.
 */
public class WLServiceSettings {

    public static final WLServiceSettings instance = new WLServiceSettings();

    /**
     * The URL that brings the host's home app back on the phone.
     */
    public String getHomeScheme() {
        return WLTypes.HOME_APP_ID;
    }
}
