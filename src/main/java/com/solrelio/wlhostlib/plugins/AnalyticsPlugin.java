/*
 * Forwards analytics events raised by JavaScript in web apps to the native AnalyticsManager.
 * init() creates one bridge object and loads the injected script from a raw resource. Each web app
 * gets that same bridge registered under "WebLinkHostAnalytics" when it is initialized, and the
 * script evaluated once it finishes loading. Both fields are set only in init(), so init() must
 * run before any web app callback.
 */
package com.solrelio.wlhostlib.plugins;

import android.webkit.JavascriptInterface;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebAppWrapper;
import com.solrelio.wlhostappjvc.analytics.AnalyticsManager;
import com.solrelio.wlhostlib.R;
import com.solrelio.wlhostlib.WLHostHandle;
import com.solrelio.wlhostlib.WLHostUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsPlugin implements IPlugin, IJavascriptProvider {
    private final static String PLUGIN_ID = "com.solrelio.wlhost.analyticsPlugin";

    private static final String TAG = "AnalyticsPlugin";
    private static final String JS_INTERFACE_NAME = "WebLinkHostAnalytics";

    /**
     * Holds no per-web-app state, so this single instance is registered with every web app.
     */
    private JavascriptProviderHelper mJavascriptProviderHelper;
    private String mAnalyticsJSInject;

    public AnalyticsPlugin(WLHostHandle handle) {}

    @Override
    public void onWebAppFinishedLoading(IWebAppWrapper webAppWrapper) {
        webAppWrapper.evaluateJavascript(mAnalyticsJSInject, null);
    }

    @Override
    public void onWebAppInitialized(IWebAppWrapper webAppWrapper) {
        webAppWrapper.registerJavascriptInterface(mJavascriptProviderHelper, JS_INTERFACE_NAME);
    }

    @Override
    public void init() {
        mJavascriptProviderHelper = new JavascriptProviderHelper();
        mAnalyticsJSInject = WLHostUtils.readResource(R.raw.analytics_inject);
    }

    @Override
    public String getPluginID() {
        return PLUGIN_ID;
    }

    @Override
    public void terminate() {}
    @Override
    public void onWebAppTerminated(IWebAppWrapper webAppWrapper) {}
    @Override
    public void onWebAppActivated(IWebAppWrapper webAppWrapper)  {}
    @Override
    public void onWebAppDeactivated(IWebAppWrapper webAppWrapper) {}

    /**
     * Static nested class, so the bridge object exposed to JavaScript holds no reference to the
     * plugin.
     */
    private static class JavascriptProviderHelper {
        @JavascriptInterface
        public void logEvent(String eventName, String eventDataJSON) {
            try {
                // Any parse failure throws here, is caught below and drops the event with a
                // warning.
                JSONObject eventData = new JSONObject(eventDataJSON);
                Map<String, Object> eventDataMap = new HashMap<>();
                Iterator<String> keys = eventData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Only top-level keys are copied, and values keep their org.json types; for
                    // {"a":1,"b":{"c":2}} the map holds a→1 and b→a JSONObject.
                    eventDataMap.put(key, eventData.get(key));
                }
                AnalyticsManager.getInstance().sendEvent(eventName, eventDataMap);
            } catch (Throwable t) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "logWithName: Failed to send event!", t);
            }
        }
    }
}
