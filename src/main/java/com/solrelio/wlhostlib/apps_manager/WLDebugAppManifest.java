package com.solrelio.wlhostlib.apps_manager;

import org.json.JSONObject;

/**
 * The manifest of an app side-loaded for development (added with
 * WLAppsManager.addDebugApplication), read like a catalog manifest with the app's ID as the
 * default and no appInfo required.
 */
public class WLDebugAppManifest extends WLAppManifest {
    public WLDebugAppManifest(String appID, JSONObject json) throws MalformedManifestException {
        super(appID, json, true);
    }
}
