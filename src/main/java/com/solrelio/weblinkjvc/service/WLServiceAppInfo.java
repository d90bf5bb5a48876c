package com.solrelio.weblinkjvc.service;

import com.solrelio.weblink.core.driverdistration.EDriverRestrictionLevel;

/**
 * What the service knows of a catalog app: its ID and the highest driver restriction level it may
 * be shown at.
 */
public class WLServiceAppInfo {

    private final String m_id;
    private final EDriverRestrictionLevel m_maxDDRLevel;

    public WLServiceAppInfo(String id, EDriverRestrictionLevel maxDDRLevel) {
        m_id = id;
        m_maxDDRLevel = maxDDRLevel;
    }

    public String getId() {
        return m_id;
    }

    public EDriverRestrictionLevel getMaxDDRLevel() {
        return m_maxDDRLevel;
    }
}
