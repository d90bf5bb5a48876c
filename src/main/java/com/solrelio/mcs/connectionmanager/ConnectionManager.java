package com.solrelio.mcs.connectionmanager;

import com.solrelio.mcs.logger.MCSLogger;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns the connection methods and the scenarios built on them. While started, it keeps every
 * method scanning and connects each authorized (or favourite) device that a scan reports and that
 * is not connected yet. A method's scan is started again once the previous one has ended: the
 * socket and USB methods report a snapshot and end at once (USB needs this polling), the server
 * socket's scan runs until it is stopped.
 */
public class ConnectionManager implements IDeviceScanningNotification {
    private static final String TAG = "ConnectionManager";
    private static final long SCAN_INTERVAL_MS = 1000;
    private static final long STOP_TIMEOUT_MS = 5000;

    private final List<ConnectionMethod> m_connectionMethods = new CopyOnWriteArrayList<ConnectionMethod>();
    private final List<ConnectionScenario> m_scenarios = new CopyOnWriteArrayList<ConnectionScenario>();
    private final List<IConnectionScenarioNotification> m_notifications =
            new CopyOnWriteArrayList<IConnectionScenarioNotification>();

    /** Methods whose scan has begun and not yet ended, by ID. */
    private final Set<String> m_scanningMethodIDs = ConcurrentHashMap.newKeySet();
    /** Methods that were asked to scan since start, so stop can end their scans. */
    private final List<ConnectionMethod> m_scannedMethods = new CopyOnWriteArrayList<ConnectionMethod>();

    private ScanThread m_scanThread;
    private volatile boolean m_isStarted;

    private class ScanThread extends Thread {
        private volatile boolean m_stopRequested = false;

        ScanThread() {
            setName(TAG + "_ScanThread");
        }

        @Override
        public void interrupt() {
            m_stopRequested = true;
            super.interrupt();
        }

        @Override
        public void run() {
            while (!m_stopRequested) {
                for (ConnectionMethod method : m_connectionMethods) {
                    if (m_stopRequested) {
                        break;
                    }
                    if (!m_scanningMethodIDs.contains(method.getConnectionMethodID())) {
                        if (!m_scannedMethods.contains(method)) {
                            m_scannedMethods.add(method);
                        }
                        method.scanDevices(ConnectionManager.this, false);
                    }
                }
                try {
                    Thread.sleep(SCAN_INTERVAL_MS);
                } catch (InterruptedException e) {
                    m_stopRequested = true;
                }
            }
        }
    }

    public ConnectionManager() {
    }

    public void addConnectionMethod(ConnectionMethod method) {
        m_connectionMethods.add(method);
        for (ConnectionScenario scenario : m_scenarios) {
            if (hasStep(scenario, method.getConnectionMethodID())) {
                method.registerNotification(scenario);
            }
        }
    }

    /**
     * Creates a scenario whose steps are the given method IDs, in order, and subscribes it to
     * those methods. The notifications registered with this manager reach it too.
     */
    public ConnectionScenario addConnectionScenario(String scenarioID, int priority, String... connectionMethodIDs) {
        ConnectionScenario scenario = new ConnectionScenario(priority, scenarioID, this);
        for (String connectionMethodID : connectionMethodIDs) {
            scenario.addNextStepConnectionMethod(connectionMethodID);
        }
        for (IConnectionScenarioNotification notification : m_notifications) {
            scenario.registerNotification(notification);
        }
        for (ConnectionMethod method : m_connectionMethods) {
            if (hasStep(scenario, method.getConnectionMethodID())) {
                method.registerNotification(scenario);
            }
        }
        m_scenarios.add(scenario);
        return scenario;
    }

    public void registerNotification(IConnectionScenarioNotification notification) {
        m_notifications.add(notification);
        for (ConnectionScenario scenario : m_scenarios) {
            scenario.registerNotification(notification);
        }
    }

    /** Starts every method and the scanning; true if every method started. */
    public synchronized boolean start() {
        if (m_scanThread != null) {
            return true;
        }
        MCSLogger.log(TAG, "start()");
        boolean started = true;
        for (ConnectionMethod method : m_connectionMethods) {
            if (!method.start()) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "start(): [%s] did not start", method.getConnectionMethodID());
                started = false;
            }
        }
        m_isStarted = true;
        m_scanThread = new ScanThread();
        m_scanThread.start();
        return started;
    }

    public void stop() {
        ScanThread scanThread;
        synchronized (this) {
            scanThread = m_scanThread;
            m_scanThread = null;
            m_isStarted = false;
        }
        if (scanThread == null) {
            return;
        }
        MCSLogger.log(TAG, "stop()");
        scanThread.interrupt();
        try {
            scanThread.join(STOP_TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (ConnectionMethod method : m_scannedMethods) {
            method.stopScan();
        }
        m_scannedMethods.clear();
        m_scanningMethodIDs.clear();
        for (ConnectionMethod method : m_connectionMethods) {
            method.stop();
        }
    }

    /** True while a step of any scenario holds the device. */
    public boolean isDeviceUsed(PeerDevice device) {
        for (ConnectionScenario scenario : m_scenarios) {
            if (scenario.isDeviceConnected(device)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onDeviceScanningBegin(String connectionMethodID) {
        m_scanningMethodIDs.add(connectionMethodID);
        return true;
    }

    @Override
    public void onDeviceFound(PeerDevice device) {
        ConnectionMethod method = findConnectionMethod(device.getConnectionMethodID());
        if (!m_isStarted || method == null || !(device.isAuthorized() || device.isFavorite())
                || method.isDeviceConnected(device)) {
            return;
        }
        // Only logged: a method reports the connection itself (addConnection), and the server
        // socket returns false even when it connected.
        boolean result = method.connectDevice(device);
        MCSLogger.log(TAG, "onDeviceFound(): connectDevice %s = %b", device, result);
    }

    @Override
    public void onDeviceScanningEnd(String connectionMethodID) {
        m_scanningMethodIDs.remove(connectionMethodID);
    }

    private ConnectionMethod findConnectionMethod(String connectionMethodID) {
        for (ConnectionMethod method : m_connectionMethods) {
            if (method.getConnectionMethodID().equals(connectionMethodID)) {
                return method;
            }
        }
        return null;
    }

    private static boolean hasStep(ConnectionScenario scenario, String connectionMethodID) {
        for (int step = 0; step < scenario.getConnectionSteps(); ++step) {
            if (scenario.getStepConnectionMethodID(step).equals(connectionMethodID)) {
                return true;
            }
        }
        return false;
    }
}
