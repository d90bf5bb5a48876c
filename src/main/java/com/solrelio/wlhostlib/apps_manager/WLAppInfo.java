/*
 * Parses the appInfo object into fields with defaults and gives it value equality; the constructor
 * is the only parser, afterwards only setAppID changes a field, and the platform attributes come
 * back as a fresh JSONObject built from their stored text.
 */
package com.solrelio.wlhostlib.apps_manager;

import com.solrelio.plugininterfaceslib.interfaces.IAppInfo;
import com.solrelio.weblink.core.EWLApplicationType;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manifest's "appInfo" object: appID, appType (an EWLApplicationType name; absent or unknown
 * is WLAT_AutoDetect), installURL, recommendOnHomeScreen, supportsColorTinting, and
 * "platforms": {"android": {...}}, the attributes for this platform (start_url, maxDDLevel) that
 * override the manifest's. Those are kept as JSON text, since a JSONObject does not serialize.
 */
public class WLAppInfo implements IAppInfo {
    static final String KEY_APP_ID = "appID";
    static final String KEY_APP_TYPE = "appType";
    static final String KEY_INSTALL_URL = "installURL";
    static final String KEY_RECOMMEND_ON_HOME_SCREEN = "recommendOnHomeScreen";
    static final String KEY_SUPPORTS_COLOR_TINTING = "supportsColorTinting";
    static final String KEY_PLATFORMS = "platforms";
    static final String PLATFORM = "android";

    private String m_appID = "";
    private EWLApplicationType m_appType = EWLApplicationType.WLAT_AutoDetect;
    private String m_installURL = "";
    private boolean m_recommendOnHomeScreen = false;
    private boolean m_supportsColorTinting = false;
    private String m_platformRootAttr = "{}";

    public WLAppInfo() {
    }

    /**
     * Null gives the defaults, as the no-arg constructor does.
     */
    public WLAppInfo(JSONObject json) {
        if (json == null)
            return;

        // optString and optBoolean give "" and false for a missing key, so absent keys end as the
        // field defaults above.
        setAppID(json.optString(KEY_APP_ID));
        // Matched by name, ignoring case and surrounding spaces: " wlat_autodetect " gives
        // WLAT_AutoDetect, and a name matching no constant leaves the default.
        String appType = json.optString(KEY_APP_TYPE).trim();
        for (EWLApplicationType type : EWLApplicationType.values()) {
            if (type.name().equalsIgnoreCase(appType))
                m_appType = type;
        }
        m_installURL = json.optString(KEY_INSTALL_URL).trim();
        m_recommendOnHomeScreen = json.optBoolean(KEY_RECOMMEND_ON_HOME_SCREEN);
        m_supportsColorTinting = json.optBoolean(KEY_SUPPORTS_COLOR_TINTING);

        JSONObject platforms = json.optJSONObject(KEY_PLATFORMS);
        JSONObject platform = platforms != null ? platforms.optJSONObject(PLATFORM) : null;
        // A platforms object without an "android" object keeps "{}", as does a non-object value
        // under either key.
        if (platform != null)
            m_platformRootAttr = platform.toString();
    }

    @Override
    public String getAppID() {
        return m_appID;
    }

    void setAppID(String appID) {
        // Null becomes "", so getAppID never returns null and equals can call equals on the ID.
        m_appID = appID != null ? appID.trim() : "";
    }

    @Override
    public EWLApplicationType getAppType() {
        return m_appType;
    }

    @Override
    public String getInstallURL() {
        return m_installURL;
    }

    @Override
    public boolean recommendOnHomeScreen() {
        return m_recommendOnHomeScreen;
    }

    @Override
    public boolean supportsColorTinting() {
        return m_supportsColorTinting;
    }

    /**
     * A new object on each call; empty when the manifest has none for this platform.
     */
    JSONObject getPlatformRootAttr() {
        try {
            // Parsing the stored text on each call lets callers change the result without changing
            // this object.
            return new JSONObject(m_platformRootAttr);
        } catch (JSONException e) {
            // A parse failure gives an empty object rather than null.
            return new JSONObject();
        }
    }

    /**
     * Same as equals, so it is false for an IAppInfo of another class even when its values match.
     */
    boolean isEqual(IAppInfo otherAppInfo) {
        return equals(otherAppInfo);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WLAppInfo that = (WLAppInfo) o;
        // Platform attributes compare as stored text, so they match only when their JSON text is
        // the same.
        return m_recommendOnHomeScreen == that.m_recommendOnHomeScreen &&
                m_supportsColorTinting == that.m_supportsColorTinting &&
                m_appID.equals(that.m_appID) &&
                m_appType == that.m_appType &&
                m_installURL.equals(that.m_installURL) &&
                m_platformRootAttr.equals(that.m_platformRootAttr);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal objects hash alike.
        return Objects.hash(m_appID, m_appType, m_installURL, m_recommendOnHomeScreen,
                m_supportsColorTinting, m_platformRootAttr);
    }
}
