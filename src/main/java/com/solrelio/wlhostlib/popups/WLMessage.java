package com.solrelio.wlhostlib.popups;

import java.util.Date;

/**
 * A popup message for the phone, the car's home screen or both. Messages are told apart by
 * everything that shows (identifier, type, location, app, title, text), not by the identifier
 * alone, since several messages share one; the hash code is taken from the same string, so it is
 * the same in every run and a saved dismissal finds its message again.
 */
public class WLMessage implements Comparable<WLMessage> {

    public enum WLMessageType {
        WLMessageTypeOneTime,
        WLMessageTypeOncePerVersion,
        WLMessageTypeRepeating,
    }

    public enum WLMessageDisplayLocation {
        WLMessageDisplayLocationPhone,
        WLMessageDisplayLocationHomeScreen,
        WLMessageDisplayLocationBoth,
    }

    public interface WLMessageCallback {
        boolean activationRuleCheck(WLMessageDisplayLocation displayLocation);

        void dismissed(WLMessageDisplayLocation displayLocation);
    }

    public String m_identifier;
    public Date m_startDate;
    public Date m_endDate;
    public WLMessageType m_type;
    public WLMessageDisplayLocation m_displayLocation;
    public String m_title;
    public String m_text;
    public WLMessageCallback m_callback;
    public String m_appID;
    public String m_appName;

    public WLMessage() {
    }

    public WLMessage(String identifier, Date startDate, Date endDate, WLMessageType type,
            WLMessageDisplayLocation displayLocation, String title, String text, WLMessageCallback callback,
            String appID, String appName) {
        m_identifier = identifier;
        m_startDate = startDate;
        m_endDate = endDate;
        m_type = type;
        m_displayLocation = displayLocation;
        m_title = title;
        m_text = text;
        m_callback = callback;
        m_appID = appID;
        m_appName = appName;
    }

    public String getHashString() {
        return m_identifier + "|" + m_type + "|" + m_displayLocation + "|" + m_appID + "|" + m_title + "|" + m_text;
    }

    @Override
    public int hashCode() {
        return getHashString().hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WLMessage && getHashString().equals(((WLMessage) other).getHashString());
    }

    @Override
    public int compareTo(WLMessage other) {
        return getHashString().compareTo(other.getHashString());
    }

    @Override
    public String toString() {
        return "WLMessage{" + getHashString() + "}";
    }
}
