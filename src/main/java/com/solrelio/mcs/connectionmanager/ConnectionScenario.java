package com.solrelio.mcs.connectionmanager;

import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.logger.MCSLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Runs one scenario as an ordered chain of connection steps. Step N can only be established after
 * steps 0..N-1, and a disconnect drops the chain from the affected step upwards.
 */
public class ConnectionScenario implements IConnectionMethodNotification {
    private static final String TAG = "ConnectionScenario";
    private static final String sc_dummyConnectionMethodID = "DummyConnectionMethod";
    private static final int MAX_CONNECTION_STEPS = 16;
    private final ConnectionManager m_connectionManager;

    // list of the connection steps
    private List<String> m_connectionStepMethodIDs;
    /**
     * These four lists always have the same length, which also equals m_connectionSteps. The list
     * index is the step number.
     */
    private List<PeerDevice> m_connectionStepDevices;

    // connection method and data layer of each established step
    private List<ConnectionMethod> m_connectionStepMethods;
    private List<IMCSDataLayer> m_connectionStepDataLayers;

    private int m_connectionSteps; // currently set connection steps

    /**
     * -1 means no step is established. Otherwise steps 0..m_currentConnectionStep are established,
     * in order.
     */
    private int m_currentConnectionStep; // current connected step
    private boolean m_isConnected;

    // priority of this scenario
    private final int m_priority;

    private final String m_scenarioID;

    /**
     * Guards the step lists, the counters and the subscriber list. A ReentrantReadWriteLock cannot
     * upgrade a held read lock to a write lock.
     */
    private final ReadWriteLock m_rwLock;
    private List<IConnectionScenarioNotification> m_notifications;

    public ConnectionScenario(int priority, String id,
                              ConnectionManager connectionManager) {
        super();
        m_connectionStepMethodIDs = new ArrayList<String>();
        m_connectionStepDevices = new ArrayList<PeerDevice>();
        m_connectionStepDataLayers = new ArrayList<IMCSDataLayer>();
        m_connectionStepMethods = new ArrayList<ConnectionMethod>();
        m_rwLock = new ReentrantReadWriteLock();
        m_notifications = new CopyOnWriteArrayList<IConnectionScenarioNotification>();

        MCSLogger.log(TAG, "ConnectionScenario(): id=[%s], priority=[%d]", id,
                priority);
        m_priority = priority;
        m_scenarioID = id;
        m_connectionManager = connectionManager;

        m_currentConnectionStep = -1;
        m_isConnected = false;
    }

    public boolean addNextStepConnectionMethod(String connectionMethodID) {
        try {
            m_rwLock.writeLock().lock();
            MCSLogger.log(TAG, "addNextStepConnectionMethod(): [%s]",
                    connectionMethodID);

            // Every accepted call appends to this list, so at most MAX_CONNECTION_STEPS (16) steps
            // can be added.
            if (m_connectionStepMethods.size() >= MAX_CONNECTION_STEPS) {
                // exceeded maximum number of connection
                // steps
                return false;
            }

            // check for duplicates
            if (m_connectionStepMethodIDs.contains(connectionMethodID)) {
                // already in the list
                return false;
            }
            // Only the method ID is known when a step is added. The other slots start as null
            // placeholders so later set(step, ...) calls have an index to overwrite.
            m_connectionStepMethodIDs.add(connectionMethodID);
            m_connectionStepDevices.add(null);
            m_connectionStepDataLayers.add(null);
            m_connectionStepMethods.add(null);
            m_connectionSteps++;
        } finally {
            m_rwLock.writeLock().unlock();
        }
        return true;
    }

    /**
     * Returns the up-to-now established connection step (the one with highest
     * priority). If no such exists, returns -1.
     */
    public int getCurrentConnectionStep() {
        try {
            m_rwLock.readLock().lock();
            return m_currentConnectionStep;
        } finally {
            m_rwLock.readLock().unlock();
        }
    }

    /**
     * Returns the connection method ID at the given step. If the step is not
     * valid (i.e. there is no such), returns {@link #sc_dummyConnectionMethodID}.
     */
    public String getStepConnectionMethodID(int step) {
        MCSLogger.log(TAG, "getStepConnectionMethodID(): [%d]", step);
        try {
            m_rwLock.readLock().lock();
            // The range check keeps the get() below from throwing for -1 or a step past the end.
            // Out-of-range steps return the dummy ID.
            if (step < m_connectionSteps && step >= 0) {
                return m_connectionStepMethodIDs.get(step);
            }
        } finally {
            m_rwLock.readLock().unlock();
        }
        return sc_dummyConnectionMethodID;
    }

    /**
     * Returns the peer device at the given step. If the step is not valid,
     * returns <code>null</code>.
     */
    public PeerDevice getStepPeerDevice(int step) {
        MCSLogger.log(TAG, "getStepPeerDevice(): [%d]", step);
        try {
            m_rwLock.readLock().lock();
            if (step < m_connectionSteps && step >= 0) {
                return m_connectionStepDevices.get(step);
            }
        } finally {
            m_rwLock.readLock().unlock();
        }
        return null;
    }

    /**
     * Returns the connection method at the given step. If the step is not
     * valid, returns <code>null</code>.
     */
    public ConnectionMethod getStepConnectionMethod(int step) {
        MCSLogger.log(TAG, "getStepConnectionMethod(): [%d]", step);
        try {
            m_rwLock.readLock().lock();
            if (step < m_connectionSteps && step >= 0) {
                return m_connectionStepMethods.get(step);
            }
        } finally {
            m_rwLock.readLock().unlock();
        }
        return null;
    }

    /**
     * Returns the data layer at the given step. If the step is not valid,
     * returns <code>null</code>.
     */
    public IMCSDataLayer getStepDataLayer(int step) {
        MCSLogger.log(TAG, "getStepDataLayer(): [%d]", step);
        try {
            m_rwLock.readLock().lock();
            if (step < m_connectionSteps && step >= 0) {
                return m_connectionStepDataLayers.get(step);
            }
        } finally {
            m_rwLock.readLock().unlock();
        }
        return null;
    }

    /**
     * Returns the connection method ID of the established connection step with
     * highest priority. If no such exists, returns
     * {@link #sc_dummyConnectionMethodID}.
     */
    public String getTopConnectionMethodID() {
        MCSLogger.log(TAG, "getTopConnectionMethodID(): ");
        try {
            m_rwLock.readLock().lock();
            if (m_currentConnectionStep < 0)
                return sc_dummyConnectionMethodID;
            return m_connectionStepMethodIDs.get(m_currentConnectionStep);
        } finally {
            m_rwLock.readLock().unlock();
        }
    }

    /**
     * Returns the peer device of the established connection step with highest
     * priority. If no such exists, returns <code>null</code>.
     */
    public PeerDevice getTopPeerDevice() {
        MCSLogger.log(TAG, "getTopPeerDevice(): ");
        try {
            m_rwLock.readLock().lock();
            if (m_currentConnectionStep >= 0) {
                return m_connectionStepDevices.get(m_currentConnectionStep);
            }
        } finally {
            m_rwLock.readLock().unlock();
        }
        return null;
    }

    /**
     * Returns the connection method of the established connection step with
     * highest priority. If no such exists, returns <code>null</code>.
     */
    public ConnectionMethod getTopConnectionMethod() {
        MCSLogger.log(TAG, "getTopConnectionMethod(): ");
        try {
            m_rwLock.readLock().lock();
            if (m_currentConnectionStep >= 0) {
                return m_connectionStepMethods.get(m_currentConnectionStep);
            }
        } finally {
            m_rwLock.readLock().unlock();
        }
        return null;
    }

    /**
     * Returns the data layer of the established connection step with highest
     * priority. If no such exists, returns <code>null</code>.
     */
    public IMCSDataLayer getTopDataLayer() {
        MCSLogger.log(TAG, "getTopDataLayer(): ");
        try {
            m_rwLock.readLock().lock();
            if (m_currentConnectionStep >= 0) {
                return m_connectionStepDataLayers.get(
                        m_currentConnectionStep);
            }
        } finally {
            m_rwLock.readLock().unlock();
        }
        return null;
    }

    /** Returns the ID of this connection scenario. */
    public String getScenarioID() {
        return m_scenarioID;
    }

    /** Returns the priority of this connection scenario. */
    public int getPriority() {
        return m_priority;
    }

    /**
     * Checks whether this connection scenario holds a connection step with the
     * given peer device.
     *
     * @param peerDevice
     *            - the peer device to check for.
     */
    public boolean isDeviceConnected(PeerDevice peerDevice) {
        boolean ret = false;
        try {
            m_rwLock.readLock().lock();
            if (peerDevice != null) {
                // contains() relies on PeerDevice.equals, which compares only connection method ID
                // and address. A device with the same method and address but a different name
                // still counts as held.
                ret = m_connectionStepDevices.contains(peerDevice);
            }
        } finally {
            m_rwLock.readLock().unlock();
        }
        MCSLogger.log(TAG, "isDeviceConnected(): [%s]= %b",
                peerDevice != null ? peerDevice.getName() : null, ret);
        return ret;
    }

    @Override
    public boolean onDeviceConnected(ConnectionMethod _cm,
                                     PeerDevice _peerDevice, IMCSDataLayer _dl) {
        MCSLogger.log(TAG, "onDeviceConnected(): ");

        int previousStep;

        try {
            m_rwLock.writeLock().lock();
            // Captured under the write lock so the second block can tell whether this call
            // advanced a step.
            previousStep = m_currentConnectionStep;

            // check whether this is one of the next expected connections
            if (m_currentConnectionStep < (m_connectionSteps - 1)
                    && _cm.getConnectionMethodID().equals(
                    m_connectionStepMethodIDs
                            .get(m_currentConnectionStep + 1))) {
                m_currentConnectionStep++;
                m_connectionStepMethods.set(m_currentConnectionStep,
                        _cm);
                m_connectionStepDevices.set(
                        m_currentConnectionStep, _peerDevice);
                m_connectionStepDataLayers.set(
                        m_currentConnectionStep, _dl);
            }
        } finally {
            m_rwLock.writeLock().unlock();
        }

        // check whether we advanced to a new connection step
        try {
            // Subscribers are called while the read lock is held. A subscriber that calls a
            // write-locking method of this scenario on the same thread (e.g. registerNotification)
            // will block.
            m_rwLock.readLock().lock();
            if (m_currentConnectionStep > previousStep) {
                // we advanced to the new next connection step -
                // notify the subscribers

                // first, notify that new connection step has been reached
                for (IConnectionScenarioNotification notif : m_notifications) {
                    notif.onNewConnectionStepReached(this, _cm, _peerDevice,
                            _dl, m_currentConnectionStep);
                }

                // if this by any chance was the last connection step, notify
                // that entire connection scenario has been completed
                if (m_currentConnectionStep == (m_connectionSteps - 1)) {
                    m_isConnected = true;

                    for (IConnectionScenarioNotification notif : m_notifications) {
                        notif.onConnectionScenarioCompleted(this, _cm,
                                _peerDevice, _dl);
                    }
                }
            }
        } finally {
            m_rwLock.readLock().unlock();
        }
        // Returns true whether or not a step was advanced.
        return true;
    }

    @Override
    public void onDeviceConnectFailed(ConnectionMethod _cm,
                                      PeerDevice _peerDevice, EConnectionResult _result) {
        // we are not really interested in this information here
        MCSLogger.log(TAG, "onDeviceConnectFailed(): ");
    }

    @Override
    public void onDeviceDisconnected(ConnectionMethod _cm,
                                     PeerDevice _peerDevice) {
        MCSLogger.log(TAG, "onDeviceDisconnected(): ");

        // Someone disconnected - that means we have to drop the connection
        // scenario at least down to the step which was using the disconnected
        // connection method. Then notify the subscribers for this.
        List<PeerDevice> connectionStepDevices = new ArrayList<PeerDevice>();
        List<ConnectionMethod> connectionStepMethods = new ArrayList<ConnectionMethod>();
        List<IMCSDataLayer> connectionStepDataLayers = new ArrayList<IMCSDataLayer>();
        int previousStep = 0;
        int droppedSteps = 0;

        try {
            m_rwLock.writeLock().lock();
            if (m_currentConnectionStep > -1) {
                // find if the connection method of the disconnected peer was
                // used by this scenario
                int step;
                // Finds the lowest established step that uses the disconnected method. If none
                // matches, step ends at m_currentConnectionStep + 1 and the next loop drops
                // nothing.
                for (step = 0; step <= m_currentConnectionStep; ++step) {
                    if (_cm.getConnectionMethodID().equals(
                            m_connectionStepMethodIDs.get(step))) {
                        // yes, it is used - clear the current connected flag
                        m_isConnected = false;
                        break;
                    }
                }

                // we must drop from the specified step upwards
                for (; step <= m_currentConnectionStep; ++step) {
                    connectionStepDevices.add(m_connectionStepDevices
                            .get(step));
                    connectionStepMethods.add(m_connectionStepMethods
                            .get(step));
                    connectionStepDataLayers.add(m_connectionStepDataLayers
                            .get(step));

                    // A cleared slot holds an empty PeerDevice, not null.
                    m_connectionStepDevices.set(step,
                            new PeerDevice());
                    m_connectionStepDataLayers.set(step, null);
                    m_connectionStepMethods.set(step, null);
                    ++droppedSteps;
                }

                previousStep = m_currentConnectionStep;

                // Example: current 3, and the match is at step 1. Steps 1..3 are dropped,
                // droppedSteps is 3, and current becomes 0.
                m_currentConnectionStep -= droppedSteps;
            }
        } finally {
            m_rwLock.writeLock().unlock();
        }

        // Notify the subscribers about the dropped steps, from the highest
        // one down. The lowest dropped step is only notified, its device is
        // not disconnected here.
        for (int i = droppedSteps - 1; i > 0; --i) {

            // Index 0 of the local lists is the lowest dropped step, so this loop covers the
            // higher ones, highest first. Each notification passes the number of the step it
            // drops.
            for (IConnectionScenarioNotification notif : m_notifications) {
                notif.onConnectionDropToStep(this, connectionStepMethods
                                .get(i), connectionStepDevices.get(i),
                        connectionStepDataLayers.get(i), previousStep - droppedSteps + 1 + i);
            }

            // disconnect the peer device used in this step, if not used
            // by some other connection scenario:
            if (!m_connectionManager.isDeviceUsed(connectionStepDevices.get(i))) {
                connectionStepMethods.get(i).disconnectDevice(
                        connectionStepDevices.get(i));
            }
        }

        // The lowest dropped step is notified last, after the higher steps have been disconnected.
        if (droppedSteps > 0) {
            for (IConnectionScenarioNotification notif : m_notifications) {
                notif.onConnectionDropToStep(this, connectionStepMethods.get(0),
                        connectionStepDevices.get(0),
                        connectionStepDataLayers.get(0), previousStep - droppedSteps + 1);
            }
        }
    }

    /**
     * Register notification with this scenario.
     *
     * @param _n
     *            - notifications to register.
     */
    public void registerNotification(IConnectionScenarioNotification _n) {
        // Null is ignored. Duplicates are not checked, so a subscriber added twice receives every
        // callback twice.
        try {
            m_rwLock.writeLock().lock();
            MCSLogger.log(TAG, "registerNotification(): ");
            if (_n != null) {
                m_notifications.add(_n);
            }
        } finally {
            m_rwLock.writeLock().unlock();
        }
    }

    /**
     * Unregister notification from this scenario.
     *
     * @param _n
     *            - notification to unregister.
     */
    public void unregisterNotification(IConnectionScenarioNotification _n) {
        try {
            m_rwLock.writeLock().lock();
            MCSLogger.log(TAG, "unregisterNotification(): ");
            // List.remove removes only one occurrence.
            m_notifications.remove(_n);
        } finally {
            m_rwLock.writeLock().unlock();
        }
    }

    /**
     * Returns the total number of connection steps (including those not yet
     * established).
     */
    public int getConnectionSteps() {
        try {
            m_rwLock.readLock().lock();
            return m_connectionSteps;
        } finally {
            m_rwLock.readLock().unlock();
        }
    }

    /**
     * Checks whether this connection scenario has established connection (i.e.
     * the highest priority step is connected).
     */
    public boolean isConnected() {
        try {
            m_rwLock.readLock().lock();
            return m_isConnected;
        } finally {
            m_rwLock.readLock().unlock();
        }
    }

    // Drops all established steps and, if the given device matches the
    // connection method of one of them, re-runs the connection with that
    // step's connection method and data layer.
    // @param _device - the device connected.
    boolean setNewActiveDevice(PeerDevice _device) {
        // Captured before the drop loop below clears the step slots.
        ConnectionMethod newCm = null;
        IMCSDataLayer newDl = null;
        try {
            m_rwLock.writeLock().lock();
            // search for new device

            for (int i = 0; i <= m_currentConnectionStep; ++i) {
                // check if the new device matches some of the current
                // scenarios steps - then this will become the new device
                // used for this scenario.
                if (!_device.getConnectionMethodID().equals(
                        m_connectionStepMethodIDs.get(i))) {
                    continue;
                }

                newCm = m_connectionStepMethods.get(i);
                newDl = m_connectionStepDataLayers.get(i);
                break;
            }

            // drop all established steps
            for (int i = m_currentConnectionStep; i >= 0; --i) {
                --m_currentConnectionStep;
                m_isConnected = false;

                for (IConnectionScenarioNotification notif : m_notifications) {

                    // Notify the subscribers that the scenario has been
                    // dropped down.
                    notif.onConnectionDropToStep(this,
                            m_connectionStepMethods.get(i),
                            m_connectionStepDevices.get(i),
                            m_connectionStepDataLayers.get(i), i);
                }

                // clear the dropped step
                m_connectionStepDevices.set(i, new PeerDevice());
                m_connectionStepDataLayers.set(i, null);
                m_connectionStepMethods.set(i, null);
            }
        } finally {
            m_rwLock.writeLock().unlock();
        }

        // simulate connection; after the full drop only a device of the first step
        // re-establishes its step, and only then is the result true
        if (!_device.isEmpty() && newDl != null && newCm != null) {
            onDeviceConnected(newCm, _device, newDl);
            return getCurrentConnectionStep() >= 0;
        }
        return false;
    }

}
