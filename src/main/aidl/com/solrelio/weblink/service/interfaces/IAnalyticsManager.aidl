package com.solrelio.weblink.service.interfaces;

/**
 * The host's analytics: which app is mirrored, by its catalog ID.
 */
interface IAnalyticsManager {
    void onMirroredApplicationActivated(String appID);
    void onMirroredApplicationDeactivated(String appID);
}
