package com.solrelio.weblink.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The head unit's features, from its features command (CLIENT_FEATURES_COMMAND, 75), whose payload
 * is the string "name=value|name=value" in UTF-8. The feature
 * "remotePointingDevice" is "single" or "multi" when the head unit sends touch input; "dpiX" and
 * "dpiY" are its screen density.
 */
public class WLClientFeatures {

    public static final String FEATURE_REMOTE_POINTING_DEVICE = "remotePointingDevice";
    public static final String FEATURE_DPI_X = "dpiX";
    public static final String FEATURE_DPI_Y = "dpiY";

    public enum WLRemotePointingDeviceCapability {
        NO_REMOTE_POINTING_DEVICE,
        REMOTE_SINGLE_TOUCH_READY,
        REMOTE_MULTI_TOUCH_READY
    }

    private final String m_featuresString;
    private final Map<String, String> m_features = new LinkedHashMap<>();

    /**
     * Entries that are not "name=value" are skipped.
     */
    public WLClientFeatures(String featuresString) {
        m_featuresString = featuresString;
        for (String entry : featuresString.split("\\|")) {
            String[] nameValue = entry.split("=", -1);
            if (nameValue.length == 2) {
                m_features.put(nameValue[0].trim(), nameValue[1].trim());
            }
        }
    }

    public String getFeaturesString() {
        return m_featuresString;
    }

    /**
     * The feature's value, or null when the head unit did not send it.
     */
    public String getFeature(String name) {
        return m_features.get(name);
    }

    public WLRemotePointingDeviceCapability getRemotePointingDeviceCapability() {
        String value = getFeature(FEATURE_REMOTE_POINTING_DEVICE);
        if ("single".equals(value)) {
            return WLRemotePointingDeviceCapability.REMOTE_SINGLE_TOUCH_READY;
        } else if ("multi".equals(value)) {
            return WLRemotePointingDeviceCapability.REMOTE_MULTI_TOUCH_READY;
        }
        return WLRemotePointingDeviceCapability.NO_REMOTE_POINTING_DEVICE;
    }
}
