package com.solrelio.weblink.core;

import java.util.ArrayList;
import java.util.List;

/**
 * An app catalog message, both ways: a head unit's request and the phone's reply. Flag 1 asks for
 * (or acknowledges) auto-updates, flag 2 marks a full catalog and flag 4 stops auto-updates.
 */
public class AppCatalog {

    public static final short FLAG_AUTO_UPDATE = 1;
    public static final short FLAG_STOP_AUTO_UPDATE = 4;

    private short m_msgID = 0;
    private short m_flags = 0;
    private final List<AppInfo> m_apps = new ArrayList<>();

    public short getMsgID() {
        return m_msgID;
    }

    public void setMsgID(short msgID) {
        m_msgID = msgID;
    }

    public short getFlags() {
        return m_flags;
    }

    public void setFlags(short flags) {
        m_flags = flags;
    }

    public int getApplicationCount() {
        return m_apps.size();
    }

    public void addApplication(AppInfo appInfo) {
        m_apps.add(appInfo);
    }

    /**
     * Null when the index is out of range.
     */
    public AppInfo getApp(int index) {
        return index >= 0 && index < m_apps.size() ? m_apps.get(index) : null;
    }

    public boolean isAutoUpdateFlagSet() {
        return (m_flags & FLAG_AUTO_UPDATE) != 0;
    }

    public boolean isStopAutoUpdateFlagSet() {
        return (m_flags & FLAG_STOP_AUTO_UPDATE) != 0;
    }
}
