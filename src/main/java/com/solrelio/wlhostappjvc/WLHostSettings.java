package com.solrelio.wlhostappjvc;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * The host's own settings. The URL of the minimum supported version file is the user's (saved in
 * the default preferences under KEY_URL_MIN_SUPP_VERSION from the advanced settings), unless the
 * build fixes it in R.string.default_min_version_url.
 */
public class WLHostSettings {
    public static final String KEY_URL_MIN_SUPP_VERSION = "url_min_supported_version";

    private static final WLHostSettings ms_instance = new WLHostSettings();

    public static WLHostSettings getInstance() {
        return ms_instance;
    }

    public boolean useDefaultMinVersionURL() {
        return !HostApp.instance().getString(R.string.default_min_version_url).isEmpty();
    }

    /**
     * The URL in use: the fixed one, else the saved one, else the demo URL.
     */
    public String getMinSupportedVersionURL() {
        Context context = HostApp.instance();
        if (useDefaultMinVersionURL()) {
            return context.getString(R.string.default_min_version_url);
        }
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_URL_MIN_SUPP_VERSION, "");
        return url.trim().isEmpty() ? context.getString(R.string.url_min_version_demo) : url;
    }
}
