package com.solrelio.wlcastsdk;

/**
 * The WLCast SDK version, sent to the service when it asks for it.
 */
public final class Version {
    public static final String VERSION = "1.0.0";

    private Version() {
    }
}
