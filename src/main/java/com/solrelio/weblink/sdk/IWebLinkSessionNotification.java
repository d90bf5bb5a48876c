package com.solrelio.weblink.sdk;

import com.solrelio.weblink.core.IWebLinkConnection;
import com.solrelio.weblink.core.WLClientFeatures;
import com.solrelio.weblink.core.authentication.DeviceIdentity;

/**
 * Tells the service about the head unit of the running session. Called on the thread that reads
 * the session's data layer (or, for data already waiting, the one that called startSession).
 */
public interface IWebLinkSessionNotification {

    /**
     * The head unit has sent its display size (again, when it changes).
     */
    void onClientConnected(int width, int height, IWebLinkConnection connection);

    /**
     * The session that had connected has ended.
     */
    void onClientDisconnected();

    void onClientFeaturesUpdated(WLClientFeatures clientFeatures);

    void onClientIdentityReceived(DeviceIdentity clientIdentity);
}
