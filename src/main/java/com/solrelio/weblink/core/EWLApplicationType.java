package com.solrelio.weblink.core;

/**
 * How an app of the catalog runs: in a web view, as an installed native app, as an action of the
 * head unit, mirrored, or through SDL. AutoDetect and Unknown are decided from the start URL.
 */
public enum EWLApplicationType {
    WLAT_Unknown,
    WLAT_AutoDetect,
    WLAT_WebApp,
    WLAT_NativeApp,
    WLAT_ClientAction,
    WLAT_MirroredApp,
    WLAT_MirroredCastSDKApp,
    WLAT_SdlApp
}
