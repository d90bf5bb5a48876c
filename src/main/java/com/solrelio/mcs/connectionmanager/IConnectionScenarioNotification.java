package com.solrelio.mcs.connectionmanager;

import com.solrelio.mcs.common.IMCSDataLayer;

/**
 * Tells the owner of a connection scenario how far its chain of steps is established.
 */
public interface IConnectionScenarioNotification {

    void onNewConnectionStepReached(ConnectionScenario scenario, ConnectionMethod connectionMethod,
                                    PeerDevice device, IMCSDataLayer dataLayer, int step);

    void onConnectionScenarioCompleted(ConnectionScenario scenario, ConnectionMethod connectionMethod,
                                       PeerDevice device, IMCSDataLayer dataLayer);

    void onConnectionDropToStep(ConnectionScenario scenario, ConnectionMethod connectionMethod,
                                PeerDevice device, IMCSDataLayer dataLayer, int step);
}
