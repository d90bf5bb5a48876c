package com.solrelio.wlhostappjvc.analytics;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.service.interfaces.IAnalyticsManager;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the app's analytics service, which cannot be had here: it writes each event to
 * the log instead of sending it. The service reports the mirrored apps to it too.
 */
public class AnalyticsManager extends IAnalyticsManager.Stub {
    private static final String TAG = "AnalyticsManager";
    private static final AnalyticsManager ms_instance = new AnalyticsManager();

    public static AnalyticsManager getInstance() {
        return ms_instance;
    }

    public void sendEvent(String eventName, Map<String, Object> eventData) {
        MCSLogger.log(MCSLogger.eInfo, TAG, "event %s %s", eventName, eventData);
    }

    @Override
    public void onMirroredApplicationActivated(String appID) {
        sendEvent("mirrored_app_activated", Collections.<String, Object>singletonMap("appID", appID));
    }

    @Override
    public void onMirroredApplicationDeactivated(String appID) {
        sendEvent("mirrored_app_deactivated", Collections.<String, Object>singletonMap("appID", appID));
    }
}
