package com.solrelio.mcs.usbhost.android;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Objects;

/**
 * A USB device as found in the UsbManager's device list. Its text and its identity are the device
 * name, so a fresh instance for the same device equals the earlier one.
 */
public class UsbAddress {

    static final int AOA_VENDOR_ID = 0x18d1;
    static final int AOA_PRODUCT_ID = 0x2d00;
    static final int AOA_ADB_PRODUCT_ID = 0x2d01;

    private final UsbManager m_manager;
    private final String m_deviceName;
    private final UsbDevice m_device;

    public UsbAddress(UsbManager manager, String deviceName, UsbDevice device) {
        m_manager = manager;
        m_deviceName = deviceName;
        m_device = device;
    }

    public UsbDevice getDevice() {
        return m_device;
    }

    public UsbManager getManager() {
        return m_manager;
    }

    public boolean hasPermission() {
        return m_manager.hasPermission(m_device);
    }

    /** True when the device is already in accessory mode. */
    public boolean isAOADevice() {
        return m_device.getVendorId() == AOA_VENDOR_ID
                && (m_device.getProductId() == AOA_PRODUCT_ID || m_device.getProductId() == AOA_ADB_PRODUCT_ID);
    }

    @Override
    public String toString() {
        return m_deviceName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UsbAddress && Objects.equals(m_deviceName, ((UsbAddress) o).m_deviceName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_deviceName);
    }
}
