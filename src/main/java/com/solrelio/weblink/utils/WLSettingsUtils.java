package com.solrelio.weblink.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings strings as the head unit sends them: "name=value|name=value".
 */
public final class WLSettingsUtils {

    private WLSettingsUtils() {
    }

    /**
     * Entries that are not "name=value" are skipped; a null string gives no settings.
     */
    public static Map<String, String> parseSettings(String settings) {
        Map<String, String> result = new HashMap<>();
        if (settings != null) {
            for (String entry : settings.split("\\|")) {
                String[] nameValue = entry.split("=", -1);
                if (nameValue.length == 2) {
                    result.put(nameValue[0].trim(), nameValue[1].trim());
                }
            }
        }
        return result;
    }

    /**
     * The setting as an int, or defaultValue when it is missing or not a number.
     */
    public static int getSetting(Map<String, String> settings, String name, int defaultValue) {
        try {
            String value = settings.get(name);
            return value != null ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
