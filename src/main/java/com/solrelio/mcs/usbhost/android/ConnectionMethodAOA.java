/*
 * Connects Android Open Accessory USB devices to the connection manager, using an AOAListener that
 * holds the attached USB devices and calls back onUsbAccessoryUpdate once this object is
 * registered with it. Each update drops devices that went away, asks for permission on new ones
 * and switches permitted devices into accessory mode. Only devices with permission and in
 * accessory mode are reported by scanDevices or accepted by connectDevice, which opens an AOALayer
 * and keeps it as the single active data layer. start registers the callback and USB receiver
 * before scanning, and stop undoes this and returns to STATE_NONE. The device list, data layer and
 * state are guarded by this object's lock.
 */
package com.solrelio.mcs.usbhost.android;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.mcs.connectionmanager.PeerDevice;
import com.solrelio.mcs.logger.MCSLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectionMethodAOA extends ConnectionMethod implements AOAListener.IUsbAccessoryNotification {

    private final Context m_context;

    static final public String ID = "USB";
    private static final String SYSTEM_NAME = "USB";

    /**
     * Ordinal order matches the STATE_ int values, so setState can turn an int into a name for
     * logging.
     */
    enum State {
        None,
        Listening,
        @Deprecated Connecting,
        @Deprecated Connected
    }

    /**
     * Values 0 to 3 equal the ordinals of State, which setState indexes with; any other value
     * would make it throw.
     */
    public static final int STATE_NONE = 0; // we're doing nothing
    public static final int STATE_LISTEN = 1; // now listening for incoming
    @Deprecated
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing
    @Deprecated
    public static final int STATE_CONNECTED = 3; // now connected to a remote
    // device
    private int m_state = STATE_NONE;

    private static final String TAG = ConnectionMethodAOA.class.getSimpleName();
    private AOAListener m_listener;
    /**
     * At most one active layer is kept: connectUsb removes any previous one before storing the new
     * one, and stop or disconnect clear it.
     */
    private IMCSDataLayer m_dataLayer;
    /**
     * Devices seen at the last update; onUsbAccessoryUpdate compares it with the listener's new
     * list to find removed devices, and scanDevices reports from a copy of it.
     */
    private List<UsbAddress> m_availableDevices = new ArrayList<>();

    private static final String DEFAULT_AOA_MANUFACTURER = "Sample Vendor Co.";
    private static final String DEFAULT_AOA_MODEL = "weblinkClient";
    private static final String DEFAULT_AOA_DESCRIPTION = "WebLink Client";
    private static final String DEFAULT_AOA_VERSION = "1.0";
    private static final String DEFAULT_AOA_URL = "http://www.vendor.example/WL";
    private static final String DEFAULT_AOA_SERIAL = "0123456789";

    public ConnectionMethodAOA(Context context) {
        this(context, DEFAULT_AOA_MANUFACTURER, DEFAULT_AOA_MODEL, DEFAULT_AOA_VERSION, DEFAULT_AOA_DESCRIPTION, DEFAULT_AOA_URL, DEFAULT_AOA_SERIAL);
    }

    public ConnectionMethodAOA(Context context, String manufacturer, String model, String version, String description, String url, String serial) {
        m_context = context;

        // Checked before the listener is built, so a null context fails at once instead of being
        // caught and logged below.
        if (m_context == null) {
            throw new RuntimeException("Context cannot be null!");
        }
        // If construction fails, the error is only logged and m_listener stays null. start() then
        // returns false, and the device class and disallowed device calls do nothing.
        try {
            m_listener = new AOAListener(m_context, manufacturer, model, description, version, url, serial);
        }
        catch(Throwable t) {
            MCSLogger.log(TAG, "Error connecting to the UsbManager! The AOA connection will not work! See details below...");
            MCSLogger.log(TAG, t.toString());
        }
    }

    /**
     * Adds a supported USB device class.
     * 
     * @param classID - USB device class.
     * @param subclassID - USB device subclass.
     * @param protocol - USB device protocol.
     */
    public void addDeviceClass(int classID, int subclassID, int protocol) {
        if (m_listener != null)
            m_listener.addDeviceClass(classID, subclassID, protocol);
    }

    /**
     * Adds a disallowed device.
     * 
     * @param vendorId - Vendor ID of the device.
     * @param productId - Product ID of the device.
     */
    public void disallowDevice(int vendorId, int productId) {
        if (m_listener != null)
            m_listener.disallowDevice(vendorId, productId);
    }

    @Override
    public synchronized boolean start() {
        MCSLogger.log(TAG, "START");

        // A layer left from an earlier run is closed directly here, not removed from the manager
        // through removeConnection as stop does.
        if(m_dataLayer != null) {
            MCSLogger.log(TAG, "Warning! connection method start is stopping an existing data layer!");
            m_dataLayer.closeConnection();
            m_dataLayer = null;
        }

        if(m_listener != null) {
            m_listener.registerUsbAccessoryNotificationListener(this);
            m_listener.registerUsbReceiver(m_context);

            // The state becomes STATE_LISTEN only when the scan starts; otherwise it is unchanged
            // and false is returned.
            if(m_listener.startServerScan()) {
                setState(STATE_LISTEN);
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void stop() {
        MCSLogger.log(TAG, "END");
        if (m_dataLayer != null) {
            removeConnection(m_dataLayer);
            m_dataLayer = null;
        }

        // Scanning stops before the callback and receiver are unregistered, the reverse of the
        // order in start.
        if(m_listener != null) {
            m_listener.stopServerScan();
            m_listener.unregisterUsbAccessoryNotificationListener(this);
            m_listener.unregisterUsbReceiver(m_context);
        }

        setState(STATE_NONE);
    }

    /** 
     * Disconnect an existing USB connection. 
     */
    @Deprecated
    public synchronized void disconnect() {
        MCSLogger.log(TAG, "disconnect()");
        if (m_dataLayer != null) {
            removeConnection(m_dataLayer);
            m_dataLayer = null;
        }
    }

    protected void onConnectionFailed(UsbAddress address) {
        setState(STATE_LISTEN);
        // Falls back to listening so other devices can still connect, and reports the failure with
        // a peer rebuilt from the address.
        super.onConnectFailed(getPeerDevice(address));
    }

    private PeerDevice getPeerDevice(UsbAddress address) {
        PeerDevice device = new PeerDevice();
        UsbDevice usbDevice = address.getDevice();
        
        // Name and address are both the USB device name
        device.setName(usbDevice.getDeviceName());
        // Using the device name as the address lets findAccessoryForDevice map a PeerDevice back
        // to its UsbAddress by string comparison.
        device.setAddress(usbDevice.getDeviceName());
        device.setConnMethodID(getConnectionMethodID());
        device.setAuthorized(address.hasPermission());
        return device;
    }

    @Override
    public boolean scanDevices(IDeviceScanningNotification notifications, boolean refresh) {
        if (notifications != null && notifications.onDeviceScanningBegin(getConnectionMethodID())) {
            List<UsbAddress> deviceList = null;
            synchronized (this) {
                // Copied under the lock so the callbacks below run without holding it while
                // onUsbAccessoryUpdate may replace the list.
                deviceList = new ArrayList<>(m_availableDevices);
            }
            for (UsbAddress address : deviceList) {
                // Devices still waiting for permission or not yet in accessory mode are skipped.
                if (address.hasPermission() && address.isAOADevice()) {
                    notifications.onDeviceFound(getPeerDevice(address));
                }
            }
            notifications.onDeviceScanningEnd(getConnectionMethodID());

            return true;
        }

        return false;
    }

    /**
     * Stop any ongoing scans.
     */
    @Override
    protected boolean stopScan() {
        // Nothing to cancel, since scanDevices reports from the cached list before it returns.
        return true;
    }

    @Override
    public boolean connectDevice(PeerDevice device) {

        // Searches the listener's current list rather than m_availableDevices, so a device
        // attached since the last update can still match.
        UsbAddress usbAddress = findAccessoryForDevice(device);

        if (usbAddress == null || !usbAddress.hasPermission() || !usbAddress.isAOADevice()) {
            MCSLogger.log(TAG, "UsbAccessory for device " + device.getName() + " not found! ");
            return false;
        }

        MCSLogger.log(TAG, "Connecting to " + device.getName());
        return connectUsb(usbAddress);
    }

    private boolean connectUsb(UsbAddress usbAddress) {
        if (usbAddress != null) {
            // Connect to USB accessory
            MCSLogger.log(TAG, "Opening connection to " + usbAddress.getDevice().getDeviceName());

            AOALayer layer = new AOALayer();
            // The connection is attempted outside the lock; on failure the existing data layer is
            // left as it was.
            if (!layer.connect(usbAddress)) {
                return false;
            }

            // Set the received data layer
            synchronized (this) {
                // A previous layer is removed from the manager before the new one replaces it.
                if(m_dataLayer != null) {
                    removeConnection(m_dataLayer);
                }
                m_dataLayer = layer;
            }

            MCSLogger.log(TAG, "USB layers attached! =" + usbAddress);

            // Registered with the manager outside the lock, under a peer built the same way as in
            // scanDevices.
            addConnection(getPeerDevice(usbAddress), layer);

            return true;
        }
        return false;
    }

    @Override
    protected boolean disconnectDevice(PeerDevice device) {

        return removeConnection(device);
    }

    @Override
    protected boolean authorizeDevice(PeerDevice device, String key) {

        // The key is not used; the result is true only when the device carries this method's ID.
        return device.getConnectionMethodID().equals(
            getConnectionMethodID());
    }

    @Override
    protected boolean deauthorizeDevice(PeerDevice device) {

        return device.getConnectionMethodID().equals(
            getConnectionMethodID());
    }

    /**
     * Set the current state of the connection
     * 
     * @param state An integer defining the current connection state
     */
    private synchronized void setState(int state) {
        // Example: moving from 1 to 0 logs "Listening -> None".
        MCSLogger.log(TAG, "setState() " + State.values()[m_state].name() + " -> " + State.values()[state].name());
        m_state = state;

    }

    /**
     * Return the current connection state.
     */
    public synchronized int getState() {
        return m_state;
    }

    private UsbAddress findAccessoryForDevice(PeerDevice device) {
        synchronized (this) {
            List<UsbAddress> usbDevices = m_listener.getUSBDevices();
            for (UsbAddress usbAddress : usbDevices) {
                if (device.getAddress().compareTo(usbAddress.getDevice().getDeviceName()) == 0) {
                    return usbAddress;
                }
            }
        }

        return null;
    }

    @Override
    public void onUsbAccessoryUpdate() {

        synchronized (this) {
            List<UsbAddress> usbDevices = m_listener.getUSBDevices();
            // Leaves only devices that vanished. Example: previous {A, B} and current {B, C} leave
            // {A}, so A is disconnected and the list becomes {B, C}; matching uses UsbAddress
            // equality.
            m_availableDevices.removeAll(usbDevices);

            Iterator<UsbAddress> iter = m_availableDevices.iterator();
            while (iter.hasNext()) {
                UsbAddress usbAddress = iter.next();

                // Rebuilds the peer from the address so removeConnection can match the one added
                // in connectUsb.
                disconnectDevice(getPeerDevice(usbAddress));
            }

            // Replaced in place rather than reassigned, keeping the list object the same.
            m_availableDevices.clear();
            m_availableDevices.addAll(usbDevices);

            for (UsbAddress usbAddress : usbDevices) {

                // Permission is requested at most once per device; a pending or rejected request
                // is not repeated here.
                if (!usbAddress.hasPermission() && !m_listener.isPermissionRequested(usbAddress)
                    && !m_listener.isRejected(usbAddress)) {
                    
                    m_listener.requestPermission(m_context, usbAddress);
                } else if (usbAddress.hasPermission() && !usbAddress.isAOADevice()) {
                    // A device that has permission but is not yet in accessory mode is switched
                    // over before it can be reported or connected.
                    m_listener.configureUsbDevice(usbAddress);
                }
            }

        }
    }

    @Override
    public String getConnectionMethodID() {

        return ID;
    }

    @Override
    public PeerDevice getDeviceForAddress(IMCSConnectionAddress address) {
        // No lookup by address is done; null is returned for any address.
        return null;
    }

    @Override
    protected String getSystemName() {
        return SYSTEM_NAME;
    }

    @Override
    public boolean isAvailable() {
        // Reports true even if the listener failed to build; start then returns false.
        return true;
    }
}
