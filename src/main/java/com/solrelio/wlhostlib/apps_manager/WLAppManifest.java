/*
 * Parses an app manifest JSON object into validated fields and exposes them through IAppManifest.
 * The parsing constructor reads each field through its setter, which trims strings, fills in
 * defaults and throws MalformedManifestException when the name, start URL or app info is missing.
 * Several fields accept a current key or a legacy key, and the current key wins whenever it is
 * present, even with an empty value. Once the app info is attached, its platform root attributes
 * may override the start URL and supply the maximum driver-restriction level. isEqual, equals and
 * hashCode compare manifests field by field, including the app info.
 */
package com.solrelio.wlhostlib.apps_manager;

import com.solrelio.plugininterfaceslib.interfaces.EAppMode;
import com.solrelio.plugininterfaceslib.interfaces.IAppInfo;
import com.solrelio.plugininterfaceslib.interfaces.IAppManifest;
import com.solrelio.plugininterfaceslib.interfaces.WLIconSet;
import com.solrelio.weblink.core.driverdistration.EDriverRestrictionLevel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WLAppManifest implements IAppManifest {
    /**
     * Each *_LEGACY key is read only when its current counterpart is absent from the JSON object.
     */
    static final String KEY_LAST_MODIFIED_LEGACY = "lastModified";
    static final String KEY_INDEX = "index";
    static final String KEY_LANG = "lang";
    static final String KEY_NAME = "name";
    static final String KEY_ICONS = "icons";
    static final String KEY_AGENT_STRING = "agent_string";
    static final String KEY_AGENT_STRING_LEGACY = "userAgent";
    static final String KEY_START_URL = "start_url";
    static final String KEY_START_URL_LEGACY = "url";
    static final String KEY_AUTO_START = "auto_start";
    static final String KEY_AUTO_START_LEGACY = "autostart";
    static final String KEY_CAN_RUN_IN_BACKGROUND = "allow_background";
    static final String KEY_CAN_RUN_IN_BACKGROUND_LEGACY = "runsInBackground";
    static final String KEY_BUNDLE_URL = "bundle";
    static final String KEY_CATEGORY = "category";
    static final String KEY_MODES = "modes";
    static final String KEY_LAST_MODIFIED = "last_modified";
    static final String KEY_MAX_DD_LEVEL = "maxDDLevel";
    static final String KEY_SIGNATURE = "signature";
    static final String KEY_APP_INFO = "appInfo";

    private static final String DEFAULT_LANG = Locale.US.toLanguageTag();
    private static final int DEFAULT_INDEX = 0;
    private static final String DEFAULT_LAST_MODIFIED_DATE = "1992-05-24T00:00:00";
    /**
     * Shared by every instance; its pattern has no zone, so the JVM's default time zone applies
     * when parsing.
     */
    private static final SimpleDateFormat s_formatter =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);


    private String m_name = "";
    private String m_lang = DEFAULT_LANG;
    private int m_index = DEFAULT_INDEX;
    private WLIconSet m_iconSet = new WLIconSet();
    private String m_startURL = "";
    private String m_bundleURL = "";
    private String m_category = "";
    private boolean m_canRunInBackground = false;
    private boolean m_shouldAutoStart = false;
    private Set<EAppMode> m_modes = new HashSet<>();
    /**
     * Both constructors replace this through setLastModified, so the construction time survives
     * only if the default timestamp also fails to parse.
     */
    private Date m_lastModified = new Date();
    private String m_agentString = "";
    /**
     * Kept as the fallback when the app info's platform attributes carry no maxDDLevel entry.
     */
    private EDriverRestrictionLevel m_maxDDRestrictionLevel = EDriverRestrictionLevel.DRL_FULL;
    private String m_signature = "";
    /**
     * Null only for instances built with the no-argument constructor; the parsing constructor
     * either sets it or throws.
     */
    private WLAppInfo m_appInfo;

    WLAppManifest() {
        // Start from the fixed default timestamp so a manifest built without JSON still has a
        // defined last-modified value.
        setLastModified(DEFAULT_LAST_MODIFIED_DATE);
    }

    WLAppManifest(String defaultAppID, JSONObject json, boolean bFillAppInfoIfMissing)
            throws MalformedManifestException {
        this();
        setLanguage(json.optString(KEY_LANG, DEFAULT_LANG));
        // The caller's app ID is used when "name" is absent; if the result is empty or blank,
        // setName throws.
        setName(json.optString(KEY_NAME, defaultAppID));
        setIcons(new WLIconSet(json.optJSONObject(KEY_ICONS)));
        setIndex(json.optInt(KEY_INDEX, DEFAULT_INDEX));

        // The key is chosen by presence, so {"start_url": "", "url": "x"} gives an empty start URL
        // and an exception; the legacy key is not consulted.
        String kStartURL = json.has(KEY_START_URL) ? KEY_START_URL : KEY_START_URL_LEGACY;
        // The value may be replaced below from the app info, but this first call must already
        // succeed, so a manifest without any top-level start URL is rejected here.
        setStartURL(json.optString(kStartURL));
        setBundleURL(json.optString(KEY_BUNDLE_URL));
        setCategory(json.optString(KEY_CATEGORY));

        String kRunInBackground = json.has(KEY_CAN_RUN_IN_BACKGROUND) ?
                KEY_CAN_RUN_IN_BACKGROUND : KEY_CAN_RUN_IN_BACKGROUND_LEGACY;
        setCanRunInBackground(json.optBoolean(kRunInBackground));

        String kAutoStart = json.has(KEY_AUTO_START) ?
                KEY_AUTO_START : KEY_AUTO_START_LEGACY;
        setShouldAutoStart(json.optBoolean(kAutoStart));

        // readModes may return an empty set, which setModes turns into {None}.
        setModes(readModes(json.optJSONArray(KEY_MODES)));

        String kLastModified = json.has(KEY_LAST_MODIFIED) ?
                KEY_LAST_MODIFIED : KEY_LAST_MODIFIED_LEGACY;
        // A missing or unparsable date never throws; setLastModified falls back to the default
        // timestamp.
        setLastModified(json.optString(kLastModified));

        String kAgentString = json.has(KEY_AGENT_STRING) ?
                KEY_AGENT_STRING : KEY_AGENT_STRING_LEGACY;
        setAgentString(json.optString(kAgentString));

        setSignature(json.optString(KEY_SIGNATURE));

        // The app info must be attached after setName, because setAppInfo copies the name into an
        // empty app ID. When bFillAppInfoIfMissing is false, a manifest without "appInfo" is
        // rejected.
        if (json.has(KEY_APP_INFO))
            setAppInfo(new WLAppInfo(json.optJSONObject(KEY_APP_INFO)));
        else if (bFillAppInfoIfMissing)
            setAppInfo(new WLAppInfo());
        else
            throw new MalformedManifestException("The AppInfo object is missing!");

        // The app info's platform root attributes take precedence, and the top-level value read
        // earlier is only the fallback. Example: top-level "url" = "a" with a platform start_url =
        // "b" gives "b".
        setStartURL(m_appInfo.getPlatformRootAttr().optString(KEY_START_URL, m_startURL));
        // The current level (DRL_FULL from the field initializer) is passed as the default string,
        // so a missing maxDDLevel keeps it.
        setMaxDDRestrictionLevel(
                EDriverRestrictionLevel.fromString(
                        m_appInfo.getPlatformRootAttr().optString(KEY_MAX_DD_LEVEL, m_maxDDRestrictionLevel.toString())
                )
        );
    }

    @Override
    public String getLanguage() {
        return m_lang;
    }

    void setLanguage(String lang) {
        try {
            // Normalizes the tag through Locale, e.g. "EN-us" becomes "en-US"; the catch falls
            // back to DEFAULT_LANG only when Locale throws.
            m_lang = Locale.forLanguageTag(ensureNotNull(lang)).toLanguageTag();
        } catch (Exception e) {
            m_lang = DEFAULT_LANG;
        }
    }

    @Override
    public String getName() {
        return m_name;
    }

    public void setName(String name) throws MalformedManifestException {
        // Trimming first means a whitespace-only name counts as empty and is rejected.
        m_name = ensureNotNull(name);
        if (m_name.isEmpty())
            throw new MalformedManifestException("The name field is required!");
    }

    @Override
    public WLIconSet getIcons() {
        // Returns a new WLIconSet built from the stored one, so callers never receive the field
        // itself.
        return new WLIconSet(m_iconSet);
    }

    public void setIcons(WLIconSet iconSet) {
        m_iconSet = iconSet;
    }

    @Override
    public int getIndex() {
        return m_index;
    }

    private void setIndex(int index) {
        m_index = index;
    }

    @Override
    public String getStartURL() {
        return m_startURL;
    }

    public void setStartURL(String startURL) throws MalformedManifestException {
        m_startURL = ensureNotNull(startURL);
        if (m_startURL.isEmpty())
            throw new MalformedManifestException("Start URL field is missing!");
    }

    @Override
    public String getBundleURL() {
        return m_bundleURL;
    }

    public void setBundleURL(String bundleURL) {
        m_bundleURL = ensureNotNull(bundleURL);
    }

    @Override
    public boolean canRunInBackground() {
        return m_canRunInBackground;
    }

    public void setCanRunInBackground(boolean canRunInBackground) {
        m_canRunInBackground = canRunInBackground;
    }

    @Override
    public boolean shouldAutoStart() {
        return m_shouldAutoStart;
    }

    public void setShouldAutoStart(boolean shouldAutoStart) {
        m_shouldAutoStart = shouldAutoStart;
    }

    @Override
    public Set<EAppMode> getModes() {
        // Returns the live set, so changes a caller makes alter this manifest, its equality and
        // its hash.
        return m_modes;
    }

    public void setModes(Set<EAppMode> modes) {
        // A null or empty set becomes {None}, so after this call the modes are never empty.
        m_modes = modes != null ? modes : new HashSet<>();
        if (m_modes.isEmpty())
            m_modes.add(EAppMode.None);
    }

    private Set<EAppMode> readModes(JSONArray jsonArray) {
        Set<EAppMode> modes = new HashSet<>();

        if (jsonArray != null) {
            // Each element is read as a string and mapped by EAppMode.fromString; duplicate
            // entries collapse in the set.
            for (int i = 0; i < jsonArray.length(); i++)
                modes.add(EAppMode.fromString(jsonArray.optString(i)));
        }

        return modes;
    }

    @Override
    public String getCategory() {
        return m_category;
    }

    public void setCategory(String category) {
        m_category = ensureNotNull(category);
    }

    @Override
    public Date getLastModified() {
        return m_lastModified;
    }

    void setLastModified(String dateString) {
        try {
            // Only the yyyy-MM-dd'T'HH:mm:ss form parses; any other text, including the empty
            // string a null becomes, falls back to the default timestamp, and the current time is
            // used only if that also fails.
            m_lastModified = s_formatter.parse(ensureNotNull(dateString));
        } catch (ParseException e) {
            try {
                m_lastModified = s_formatter.parse(DEFAULT_LAST_MODIFIED_DATE);
            } catch (ParseException parseException) {
                m_lastModified = new Date();
            }
        }
    }

    @Override
    public String getAgentString() {
        return m_agentString;
    }

    void setAgentString(String agentString) {
        m_agentString = ensureNotNull(agentString);
    }

    @Override
    public EDriverRestrictionLevel getMaxDDRestrictionLevel() {
        return m_maxDDRestrictionLevel;
    }

    void setMaxDDRestrictionLevel(EDriverRestrictionLevel ddRestrictionLevel) {
        m_maxDDRestrictionLevel = ddRestrictionLevel;
    }

    @Override
    public String getSignature() {
        return m_signature;
    }

    void setSignature(String signature) {
        m_signature = ensureNotNull(signature);
    }

    @Override
    public IAppInfo getAppInfo() {
        return m_appInfo;
    }

    @Override
    public boolean isEqual(IAppManifest otherAppManifest) {

        // Reads the other manifest only through its getters, so any IAppManifest implementation
        // can be compared; dates must match to the millisecond.
        boolean isEqual =
                m_index == otherAppManifest.getIndex() &&
                        m_canRunInBackground == otherAppManifest.canRunInBackground() &&
                        m_shouldAutoStart == otherAppManifest.shouldAutoStart() &&
                        m_name.equals(otherAppManifest.getName()) &&
                        m_lang.equals(otherAppManifest.getLanguage()) &&
                        m_iconSet.equals(otherAppManifest.getIcons()) &&
                        m_startURL.equals(otherAppManifest.getStartURL()) &&
                        m_bundleURL.equals(otherAppManifest.getBundleURL()) &&
                        m_category.equals(otherAppManifest.getCategory()) &&
                        m_modes.equals(otherAppManifest.getModes()) &&
                        m_lastModified.equals(otherAppManifest.getLastModified()) &&
                        m_agentString.equals(otherAppManifest.getAgentString()) &&
                        m_maxDDRestrictionLevel == otherAppManifest.getMaxDDRestrictionLevel() &&
                        m_signature.equals(otherAppManifest.getSignature());

        // Without app info this returns false whatever the other fields hold.
        if (m_appInfo != null)
            isEqual = isEqual && m_appInfo.isEqual(otherAppManifest.getAppInfo());
        else
            isEqual = false;

        return isEqual;
    }

    public void setAppInfo(WLAppInfo appInfo) throws MalformedManifestException {
        if (appInfo != null) {
            m_appInfo = appInfo;
            // Mutates the passed object. Example: app info with an empty ID, in a manifest named
            // "Maps", gets the ID "Maps".
            if (appInfo.getAppID().isEmpty())
                m_appInfo.setAppID(getName());
        } else
            throw new MalformedManifestException("The AppInfo object is required!");
    }

    private String ensureNotNull(String str) {
        // Trims as well as replacing null, so every string field is stored without surrounding
        // whitespace.
        return str != null ? str.trim() : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires exactly the same class, so a subclass or another IAppManifest never equals
        // this, even though isEqual would accept it.
        if (o == null || getClass() != o.getClass()) return false;
        WLAppManifest that = (WLAppManifest) o;
        return isEqual(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                m_name,
                m_lang,
                m_index,
                m_iconSet,
                m_startURL,
                m_bundleURL,
                m_category,
                m_canRunInBackground,
                m_shouldAutoStart,
                m_modes,
                m_lastModified,
                m_agentString,
                m_maxDDRestrictionLevel,
                m_signature,
                m_appInfo
        );
    }
}
