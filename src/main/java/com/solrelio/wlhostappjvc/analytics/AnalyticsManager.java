package com.solrelio.wlhostappjvc.analytics;

import com.solrelio.mcs.logger.MCSLogger;

import java.util.Map;

/**
 * Stand-in for the app's analytics service, which is not rebuilt here: it writes each event to
 * the log instead of sending it.
 */
public class AnalyticsManager {
    private static final String TAG = "AnalyticsManager";
    private static final AnalyticsManager ms_instance = new AnalyticsManager();

    public static AnalyticsManager getInstance() {
        return ms_instance;
    }

    public void sendEvent(String eventName, Map<String, Object> eventData) {
        MCSLogger.log(MCSLogger.eInfo, TAG, "event %s %s", eventName, eventData);
    }
}
