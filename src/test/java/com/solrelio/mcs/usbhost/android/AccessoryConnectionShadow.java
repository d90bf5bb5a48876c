package com.solrelio.mcs.usbhost.android;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow of a USB device connection in the role of a phone: it answers the accessory
 * handshake with protocol version 2 and records each control request ("request:index[:string]"),
 * records the length of each bulk OUT transfer, and serves bulk IN transfers from s_incoming.
 * The stock shadow writes both directions into one pipe, so it cannot feed reads.
 */
@Implements(UsbDeviceConnection.class)
public class AccessoryConnectionShadow {
    static final List<String> s_controlRequests = new CopyOnWriteArrayList<>();
    static final List<Integer> s_written = new CopyOnWriteArrayList<>();
    static final BlockingQueue<byte[]> s_incoming = new LinkedBlockingQueue<>();

    static void reset() {
        s_controlRequests.clear();
        s_written.clear();
        s_incoming.clear();
    }

    /** A device with one interface (class, 0x42, 1) holding a bulk IN and a bulk OUT endpoint. */
    static UsbDevice device(String name, int vendorId, int productId, int interfaceClass) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "data", interfaceClass, 0x42, 1);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "phone", "1.0",
                new UsbConfiguration[] {configuration}, "serial", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                                  int timeout) {
        boolean isIn = (requestType & UsbConstants.USB_DIR_IN) != 0;
        if (isIn) {
            buffer[0] = 2;
            buffer[1] = 0;
        }
        s_controlRequests.add(request + ":" + index
                + (!isIn && buffer != null ? ":" + new String(buffer, 0, length) : ""));
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            s_written.add(length);
            return length;
        }
        try {
            byte[] data = s_incoming.poll(timeout, TimeUnit.MILLISECONDS);
            if (data == null) {
                return -1;
            }
            System.arraycopy(data, 0, buffer, offset, data.length);
            return data.length;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
