/*
 * Wraps an IAppManifest as an installed application and adds host-side state: the detected
 * application type, local bundle and index paths, cached icon files, and the enable, activate and
 * launch flags. updateTypeRelatedParameters derives the type and its boolean flags, either from
 * the app info's declared type or, when that is absent or auto-detect, from the scheme of the
 * manifest's start URL; the constructor and setManifest both run it. ID, bundle URL, icons and
 * last-modified date are read live from the manifest. asJSON flattens manifest and host state into
 * a JSON object that uses WLAppManifest's key names.
 */
package com.solrelio.wlhostlib.apps_manager;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IAppInfo;
import com.solrelio.plugininterfaceslib.interfaces.IAppManifest;
import com.solrelio.plugininterfaceslib.interfaces.WLIconSet;
import com.solrelio.weblink.core.EWLApplicationType;
import com.solrelio.weblink.utils.WLUrlUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class WLApplication implements Serializable
{
	private final static String TAG = "WLApplication";
	private static final String KEY_ICON        = "icon";
	private static final String KEY_CAN_ACTIVATE = "canActivate";


	/**
	 * Details of one downloaded icon, stored by icon type in m_iconInfoMap.
	 */
	public static class IconInfo implements Serializable
	{
		public int width;
		public int height;
		public byte[] signature;
		public String localPath;
	}
	
	/**
	 * The type flags below are recomputed together by updateTypeRelatedParameters; the
	 * package-private setters can still change them one by one afterwards.
	 */
	private boolean m_isNativeApp;
	private boolean m_isCastApp;
	private boolean m_isSDLApp;
	private boolean m_isCastSDKApp;
	private boolean m_isWebApp;
	private boolean m_isDebugApp;
	private boolean m_isClientAction;
	private boolean m_canLaunch;
	private boolean m_isEnabled;
	private boolean m_canActivate;

	private EWLApplicationType m_applicationType;

	private String m_internalStartURL;
	private String m_startParams;
	private String m_localBundlePath;
	private String m_indexPath;
	/**
	 * Starts at construction time and is separate from the manifest's date returned by
	 * getLastModifiedDate.
	 */
	private Date m_lastBundleModifiedDate;

	private final Map<String, IconInfo> m_iconInfoMap;

	private String m_version;

	/**
	 * transient: excluded from Java serialization, so after deserialization both are null until
	 * setManifest runs.
	 */
	private transient IAppManifest m_manifest;
	private transient IAppInfo m_appInfo;

	/**
	 * Every flag starts false except m_isEnabled and m_canActivate; the type stays WLAT_Unknown
	 * when the manifest has no app info.
	 */
	public WLApplication(IAppManifest manifest) {

		m_isNativeApp = false;
		m_isCastApp = false;
		m_isSDLApp = false;
		m_isCastSDKApp = false;
		m_isWebApp = false;
		m_isDebugApp = false;
		m_isClientAction = false;
		m_canLaunch = false;
		m_isEnabled = true;
		m_canActivate = true;

		m_applicationType = EWLApplicationType.WLAT_Unknown;

		m_internalStartURL = "";
		m_startParams = "";
		m_localBundlePath = "";
		m_indexPath = "";
		m_lastBundleModifiedDate = new Date();

		m_iconInfoMap = new HashMap<>();

		m_version = "";

		m_manifest = manifest;
		// Cached copy used for type detection and equality; getAppID reads the app info from the
		// manifest directly instead.
		m_appInfo = manifest.getAppInfo();
		if (m_appInfo != null)
			updateTypeRelatedParameters(m_appInfo.getAppType(), m_manifest.getStartURL());
	}

	public IAppManifest getManifest() {
		return m_manifest;
	}

	void setManifest(IAppManifest manifest) {
		m_manifest = manifest;

		m_appInfo = m_manifest.getAppInfo();
		// Replacing the manifest recomputes all type flags, which discards any set one by one
		// earlier.
		updateTypeRelatedParameters(m_appInfo.getAppType(), m_manifest.getStartURL());
	}

	void setIsNativeApp(boolean isNativeApp) {
		m_isNativeApp = isNativeApp;
	}

	public boolean isNativeApp() {
		return m_isNativeApp;
	}

	void setIsCastApp(boolean isCastApp) {
		m_isCastApp = isCastApp;
	}

	public boolean isCastApp() {
		return m_isCastApp;
	}

	void setIsCastSDKApp(boolean isCastSDKApp) {
		m_isCastSDKApp = isCastSDKApp;
	}

	public boolean isCastSDKApp() {
		// Also requires the cast flag, so setting only the SDK flag still reports false.
		return m_isCastApp && m_isCastSDKApp;
	}

	void setIsSdlApp(boolean isSDLApp) {
		m_isSDLApp = isSDLApp;
	}

	public boolean isSDLApp() {
		return m_isSDLApp;
	}

	void setIsWebApp(boolean isWebApp) {
		m_isWebApp = isWebApp;
	}

	public boolean isWebApp() {
		return m_isWebApp;
	}

	public void setIsDebugApp(boolean isDebugApp) {
		m_isDebugApp = isDebugApp;
	}

	public boolean isDebugApp() {
		return m_isDebugApp;
	}

	void setIsClientAction(boolean isClientAction) {
		m_isClientAction = isClientAction;
	}

	public boolean isClientAction() {
		return m_isClientAction;
	}

	void setApplicationType(EWLApplicationType applicationType) {
		m_applicationType = applicationType;
	}

	public EWLApplicationType getAppType() {
		return m_applicationType;
	}

	public String getInternalStartURL() {
		return m_internalStartURL;
	}

	/**
	 * Not derived from the manifest; it starts empty, and asJSON writes this value under both
	 * start URL keys.
	 */
	public void setInternalStartURL(String startURL) {
		m_internalStartURL = startURL;
	}

	void setStartParams(String startParams) {
		m_startParams = startParams;
	}

	public String getStartParams() {
		return m_startParams;
	}

	public String getAppID() {
		IAppInfo appInfo = m_manifest.getAppInfo();
		// Falls back to the manifest name when the manifest has no app info.
		if (appInfo != null)
			return appInfo.getAppID();
		return m_manifest.getName();
	}

	public Date getLastModifiedDate() {
		return m_manifest.getLastModified();
	}

	public String getBundleURL() {
		return m_manifest.getBundleURL();
	}

	public WLIconSet getIcons() {
		return m_manifest.getIcons();
	}

	void setLocalBundlePath(String bundlePath) {
		m_localBundlePath = bundlePath;
	}

	public String getLocalBundlePath() {
		return m_localBundlePath;
	}

	void setIndexPath(String indexPath) {
		m_indexPath = indexPath;
	}

	public String getIndexPath() {
		return m_indexPath;
	}

	void setBundleLastModifiedDate(Date date) {
		m_lastBundleModifiedDate = date;
	}

	public boolean canActivate() {
		return m_canActivate;
	}

	public void setCanActivate(boolean canActivate) {
		m_canActivate = canActivate;
	}

	/**
	 * Writes current and legacy key names side by side, so readers that use either find the
	 * values.
	 */
	public JSONObject asJSON() {
		JSONObject result = new JSONObject();

		try {
			result.put("appID", getAppID());
			result.put(WLAppManifest.KEY_NAME, getManifest().getName());

			result.put(WLAppManifest.KEY_INDEX, getManifest().getIndex());

			result.put(WLAppManifest.KEY_LAST_MODIFIED, getManifest().getLastModified().toString());
			result.put(WLAppManifest.KEY_LAST_MODIFIED_LEGACY, getManifest().getLastModified().toString());

			result.put(WLAppManifest.KEY_CATEGORY, getManifest().getCategory());

			result.put(WLAppManifest.KEY_LANG, getManifest().getLanguage());

			result.put(WLAppManifest.KEY_START_URL, getInternalStartURL());
			result.put(WLAppManifest.KEY_START_URL_LEGACY, getInternalStartURL());

			result.put(WLAppManifest.KEY_AGENT_STRING, getManifest().getAgentString());
			result.put(WLAppManifest.KEY_AGENT_STRING_LEGACY, getManifest().getAgentString());
			result.put(KEY_CAN_ACTIVATE, canActivate());

			// "icon" ends up holding the local path of the last icon type that has one; only when
			// no type has a local file does it take the first type's remote URL. Example: types
			// [small, large] with only large cached give large's path; with neither cached,
			// small's URL.
			boolean hasIcon = false;
			WLIconSet iconSet = getIcons();
			JSONObject iconObject = new JSONObject();
			for(String iconType : iconSet.getIconTypes()) {
				String localPath = getIconLocalPath(iconType);
				if(!localPath.isEmpty()) {
					hasIcon = true;
					result.put(KEY_ICON, getIconLocalPath(iconType));
					iconObject.put(iconType, localPath);
				} else {
					iconObject.put(iconType, iconSet.getIconURL(iconType));
				}
			}
			if(!hasIcon && iconSet.getIconTypes().size() > 0) {
				result.put(KEY_ICON, iconSet.getIconURL(iconSet.getIconTypes().get(0)));
			}
			
			JSONObject appInfo = new JSONObject();
			
			// Without app info the object stays empty.
			if (getManifest().getAppInfo() != null) {
				appInfo.put("recommendOnHomeScreen", getManifest().getAppInfo().recommendOnHomeScreen());			
				appInfo.put("supportsColorTinting", getManifest().getAppInfo().supportsColorTinting());
			}
		
			result.put(WLAppManifest.KEY_APP_INFO, appInfo);
		
		} catch (JSONException e) {
			MCSLogger.log(MCSLogger.eWarning, TAG, "Failed to convert manifest to JSON!", e);
		}

		return result;
	}

	Date getBundleLastModifiedDate() {
		return m_lastBundleModifiedDate;
	}

	void setIconInfo(String iconType, int width, int height, byte[] signature, String path) {
		IconInfo iconInfo;

		// An existing entry is updated in place, so an IconInfo obtained earlier from getIconInfo
		// shows the new values.
		if (!m_iconInfoMap.containsKey(iconType)) {
			iconInfo = new IconInfo();
			m_iconInfoMap.put(iconType, iconInfo);
		} else {
			iconInfo = m_iconInfoMap.get(iconType);
		}

		iconInfo.width = width;
		iconInfo.height = height;
		iconInfo.signature = signature;
		iconInfo.localPath = path;
	}

	/**
	 * Returns null for an icon type with no entry.
	 */
	public IconInfo getIconInfo(String iconType) {
		return m_iconInfoMap.get(iconType);
	}

	public String getIconLocalPath(String iconType) {
		// Returns "" for a type with no cached icon; asJSON treats that as a signal to use the
		// remote URL.
		if (m_iconInfoMap.containsKey(iconType)) {
			return m_iconInfoMap.get(iconType).localPath;
		}
		return "";
	}

	public void setEnabled(boolean enabled) {
		m_isEnabled = enabled;
	}

	public boolean isEnabled() {
		return m_isEnabled;
	}

	void setVersion(String version) {
		m_version = version;
	}

	public String getVersion() {
		return m_version;
	}

	public void setCanLaunch(boolean canLaunch) {
		m_canLaunch = canLaunch;
	}

	public boolean canLaunch() {
		// Only client actions can launch; setCanLaunch(true) on any other type still yields false.
		return m_isClientAction && m_canLaunch;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		WLApplication that = (WLApplication) o;
		// Compares the type flags, manifest, app info and host paths, but not enabled state,
		// version, icon entries or the activate and launch flags; hashCode uses the same eleven
		// fields.
		return m_isNativeApp == that.m_isNativeApp &&
				m_isCastApp == that.m_isCastApp &&
				m_isSDLApp == that.m_isSDLApp &&
				m_isCastSDKApp == that.m_isCastSDKApp &&
				m_manifest.equals(that.m_manifest) &&
				Objects.equals(m_appInfo, that.m_appInfo) &&
				m_applicationType == that.m_applicationType &&
				m_internalStartURL.equals(that.m_internalStartURL) &&
				m_startParams.equals(that.m_startParams) &&
				m_localBundlePath.equals(that.m_localBundlePath) &&
				m_lastBundleModifiedDate.equals(that.m_lastBundleModifiedDate);
	}

	@Override
	public int hashCode() {
		return Objects.hash(
				m_manifest,
				m_appInfo,
				m_isNativeApp,
				m_isCastApp,
				m_isSDLApp,
				m_isCastSDKApp,
				m_applicationType,
				m_internalStartURL,
				m_startParams,
				m_localBundlePath,
				m_lastBundleModifiedDate
		);
	}

	private void updateTypeRelatedParameters(EWLApplicationType appType, String startUrl) {
		// Trim so that leading whitespace does not hide a scheme prefix.
		if (startUrl == null)
			startUrl = "";
		else
			startUrl = startUrl.trim();

		// Reset every flag first so that a type change leaves no stale flag set.
		setIsNativeApp(false);
		setIsCastApp(false);
		setIsCastSDKApp(false);
		setIsSdlApp(false);
		setIsWebApp(false);
		setIsClientAction(false);

		if (appType == null || appType == EWLApplicationType.WLAT_AutoDetect || appType == EWLApplicationType.WLAT_Unknown) {
			if (startUrl.isEmpty())
				setApplicationType(EWLApplicationType.WLAT_Unknown);
			else if (startUrl.startsWith("wlexit://") ||
					startUrl.startsWith("wlclient://"))
				setApplicationType(EWLApplicationType.WLAT_ClientAction);

			else if (startUrl.startsWith("wlcast://") ||
					startUrl.startsWith("wlmirror://"))
			{
				setApplicationType(EWLApplicationType.WLAT_MirroredApp);
			}
			else if (startUrl.startsWith("wlsdl://"))
				setApplicationType(EWLApplicationType.WLAT_SdlApp);
			else if (WLUrlUtils.isNativeAppUrl(startUrl))
				setApplicationType(EWLApplicationType.WLAT_NativeApp);
			else
				setApplicationType(EWLApplicationType.WLAT_WebApp);
		} else
			m_applicationType = m_appInfo.getAppType();

		// Mirrored apps count as native as well as cast. Example: WLAT_MirroredApp sets native and
		// cast true and cast SDK false, while WLAT_MirroredCastSDKApp sets all three.
		setIsNativeApp((m_applicationType == EWLApplicationType.WLAT_NativeApp) ||
								  (m_applicationType == EWLApplicationType.WLAT_MirroredApp) ||
								  (m_applicationType == EWLApplicationType.WLAT_MirroredCastSDKApp));

		setIsSdlApp(m_applicationType == EWLApplicationType.WLAT_SdlApp);
		setIsCastApp(m_applicationType == EWLApplicationType.WLAT_MirroredApp || m_applicationType == EWLApplicationType.WLAT_MirroredCastSDKApp);
		setIsCastSDKApp(m_applicationType == EWLApplicationType.WLAT_MirroredCastSDKApp);

		setIsWebApp(m_applicationType == EWLApplicationType.WLAT_WebApp);
		setIsClientAction(m_applicationType == EWLApplicationType.WLAT_ClientAction);

	}
}
