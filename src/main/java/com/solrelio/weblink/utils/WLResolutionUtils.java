/*
 * Each call reads the current WEBLINK client features afresh, so the DPI follows whatever the head
 * unit last reported; the shared instance holds no state.
 */
package com.solrelio.weblink.utils;

import android.util.DisplayMetrics;

import com.solrelio.weblink.core.WLClientFeatures;
import com.solrelio.weblink.sdk.WEBLINK;

/**
 * The connected head unit's screen density, from its features; DENSITY_DEFAULT (160) when it
 * sent none.
 */
public class WLResolutionUtils {

    private static final WLResolutionUtils ms_instance = new WLResolutionUtils();

    public static WLResolutionUtils getInstance() {
        return ms_instance;
    }

    public int getDpiX() {
        return getDpi(WLClientFeatures.FEATURE_DPI_X);
    }

    public int getDpiY() {
        return getDpi(WLClientFeatures.FEATURE_DPI_Y);
    }

    private int getDpi(String feature) {
        WLClientFeatures features = WEBLINK.getInstanceInternal().getClientFeatures();
        String value = features != null ? features.getFeature(feature) : null;
        try {
            // A missing feature becomes 0 here, so it meets the same fallback as "0" or "-96":
            // each of those returns 160.
            int dpi = value != null ? Integer.parseInt(value) : 0;
            if (dpi > 0) {
                return dpi;
            }
        } catch (NumberFormatException e) {
            // not a number: the default below
        }
        return DisplayMetrics.DENSITY_DEFAULT;
    }
}
