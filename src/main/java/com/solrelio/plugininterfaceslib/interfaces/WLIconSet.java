package com.solrelio.plugininterfaceslib.interfaces;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * An app's icons: icon type (for example "round") to the icon's URL, in the manifest's order.
 */
public class WLIconSet implements Serializable {

    private final Map<String, String> m_iconURLs = new LinkedHashMap<>();

    public WLIconSet() {
    }

    /**
     * Reads the manifest's "icons" object; null gives an empty set.
     */
    public WLIconSet(JSONObject icons) {
        if (icons != null) {
            for (Iterator<String> types = icons.keys(); types.hasNext(); ) {
                String type = types.next();
                m_iconURLs.put(type, icons.optString(type).trim());
            }
        }
    }

    public WLIconSet(WLIconSet iconSet) {
        m_iconURLs.putAll(iconSet.m_iconURLs);
    }

    public List<String> getIconTypes() {
        return new ArrayList<>(m_iconURLs.keySet());
    }

    /**
     * An unknown type gives an empty string.
     */
    public String getIconURL(String iconType) {
        String url = m_iconURLs.get(iconType);
        return url != null ? url : "";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WLIconSet && m_iconURLs.equals(((WLIconSet) o).m_iconURLs);
    }

    @Override
    public int hashCode() {
        return m_iconURLs.hashCode();
    }
}
