package com.solrelio.weblink.core;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One app of the app catalog: its properties by id, in the order they were added. Property 1 is
 * the app ID.
 */
public class AppInfo {

    public static final short PROPERTY_APP_ID = 1;

    /**
     * The app's status, sent as property 8.
     */
    public enum EAppInfoStatus {
        UNKNOWN((byte) 0),
        INSTALLED((byte) 1),
        HIDDEN((byte) 2),
        CAN_LAUNCH((byte) 3),
        UNSUPPORTED_ACTION((byte) 4),
        NOT_INSTALLED((byte) 5);

        private final byte m_value;

        EAppInfoStatus(byte value) {
            m_value = value;
        }

        public byte getValue() {
            return m_value;
        }
    }

    private final HashMap<Short, AppProperty> m_properties = new LinkedHashMap<>();

    /**
     * A property with the same id replaces the earlier one.
     */
    public void addProperty(AppProperty property) {
        m_properties.put(property.getID(), property);
    }

    /**
     * The string value of property 1, or null when there is none.
     */
    public String getAppID() {
        AppProperty property = m_properties.get(PROPERTY_APP_ID);
        if (property != null && property.getValue() instanceof String) {
            return (String) property.getValue();
        }
        return null;
    }

    public HashMap<Short, AppProperty> getPropertyMap() {
        return m_properties;
    }
}
