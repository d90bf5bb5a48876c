package com.solrelio.mcs.connectionmanager;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.logger.MCSLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the connection methods (server socket, socket, USB). A method reports each connection it
 * makes with addConnection and each one it ends with removeConnection; the base keeps the device
 * with its data layer, tells the subscribers (the scenarios), and ends the connection when its data
 * layer closes.
 */
public abstract class ConnectionMethod implements IMCSDataLayer.IConnectionClosedNotification {
    private static final String TAG = "ConnectionMethod";

    /** A connected device and its data layer. */
    private static class Connection {
        final PeerDevice m_device;
        final IMCSDataLayer m_dataLayer;

        Connection(PeerDevice device, IMCSDataLayer dataLayer) {
            m_device = device;
            m_dataLayer = dataLayer;
        }
    }

    private final List<Connection> m_connections = new ArrayList<Connection>();
    private final List<IConnectionMethodNotification> m_notifications =
            new CopyOnWriteArrayList<IConnectionMethodNotification>();
    private final List<PeerDevice> m_predefinedDevices = new CopyOnWriteArrayList<PeerDevice>();

    public abstract boolean start();

    public abstract void stop();

    public abstract boolean scanDevices(IDeviceScanningNotification notification, boolean refresh);

    protected abstract boolean stopScan();

    public abstract boolean connectDevice(PeerDevice device);

    protected abstract boolean disconnectDevice(PeerDevice device);

    protected abstract boolean authorizeDevice(PeerDevice device, String authData);

    protected abstract boolean deauthorizeDevice(PeerDevice device);

    public abstract PeerDevice getDeviceForAddress(IMCSConnectionAddress address);

    public abstract String getConnectionMethodID();

    protected abstract String getSystemName();

    public abstract boolean isAvailable();

    public void registerNotification(IConnectionMethodNotification notification) {
        if (notification != null && !m_notifications.contains(notification)) {
            m_notifications.add(notification);
        }
    }

    /** Adds a device the user stored; methods that cannot discover devices report these. */
    public void addPredefinedDevice(PeerDevice device) {
        m_predefinedDevices.add(device);
    }

    protected Iterable<PeerDevice> getPredefinedDevices() {
        return m_predefinedDevices;
    }

    public synchronized boolean isDeviceConnected(PeerDevice device) {
        return findConnection(device, null) != null;
    }

    /**
     * Records the connection and tells the subscribers. The base listens for the layer's close
     * (the USB method does not subscribe itself), so a layer that closes ends its connection.
     */
    protected void addConnection(PeerDevice device, IMCSDataLayer dataLayer) {
        MCSLogger.log(TAG, "addConnection(): [%s] %s", getConnectionMethodID(), device);
        synchronized (this) {
            m_connections.add(new Connection(device, dataLayer));
        }
        dataLayer.registerCloseNotification(this);
        for (IConnectionMethodNotification notification : m_notifications) {
            notification.onDeviceConnected(this, device, dataLayer);
        }
    }

    /** Closes the device's data layer and tells the subscribers; false if it was not connected. */
    protected boolean removeConnection(PeerDevice device) {
        return removeConnection(device, null);
    }

    protected boolean removeConnection(IMCSDataLayer dataLayer) {
        return removeConnection(null, dataLayer);
    }

    private boolean removeConnection(PeerDevice device, IMCSDataLayer dataLayer) {
        Connection connection;
        synchronized (this) {
            connection = findConnection(device, dataLayer);
            if (connection == null) {
                return false;
            }
            m_connections.remove(connection);
        }
        MCSLogger.log(TAG, "removeConnection(): [%s] %s", getConnectionMethodID(), connection.m_device);
        // Unsubscribed first, so closing the layer here does not come back as a second removal.
        connection.m_dataLayer.unregisterCloseNotification(this);
        connection.m_dataLayer.closeConnection();
        for (IConnectionMethodNotification notification : m_notifications) {
            notification.onDeviceDisconnected(this, connection.m_device);
        }
        return true;
    }

    /** Matches the device by equals, or else the layer by identity. */
    private Connection findConnection(PeerDevice device, IMCSDataLayer dataLayer) {
        for (Connection connection : m_connections) {
            if (device != null ? device.equals(connection.m_device) : connection.m_dataLayer == dataLayer) {
                return connection;
            }
        }
        return null;
    }

    protected void onConnectFailed(PeerDevice device) {
        MCSLogger.log(MCSLogger.eWarning, TAG, "onConnectFailed(): [%s] %s", getConnectionMethodID(), device);
        for (IConnectionMethodNotification notification : m_notifications) {
            notification.onDeviceConnectFailed(this, device, EConnectionResult.eFailed);
        }
    }

    @Override
    public void onConnectionClosed(IMCSDataLayer dataLayer) {
        removeConnection(dataLayer);
    }
}
