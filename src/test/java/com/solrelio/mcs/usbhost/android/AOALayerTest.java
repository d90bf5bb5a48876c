/*
 * Tests AOALayer against AccessoryConnectionShadow, which replaces UsbDeviceConnection: bulk OUT
 * transfers only record their lengths, and bulk IN transfers are served from a queue the test
 * fills. Before each test the shadow's static lists are cleared, a device is added to the shadow
 * UsbManager with permission granted, and the layer connects to it; after each test the layer is
 * closed. The tests check write chunking below SDK 28, read order from the layer's buffer, and the
 * delayed single close notification.
 */
package com.solrelio.mcs.usbhost.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;

import com.solrelio.mcs.common.IMCSDataLayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccessoryConnectionShadow.class)
public class AOALayerTest {

    /**
     * One layer per test; it is connected in connect() and closed in close().
     */
    private final AOALayer m_layer = new AOALayer();

    @Before
    public void connect() {
        // The shadow's lists are static and outlive each test, so they are cleared first.
        AccessoryConnectionShadow.reset();
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice accessory = AccessoryConnectionShadow.device("/dev/bus/usb/001/003", 0x18d1, 0x2d00, 0xff);
        // The second argument grants permission for the device.
        shadowOf(usb).addOrUpdateUsbDevice(accessory, true);
        assertTrue(m_layer.connect(new UsbAddress(usb, accessory.getDeviceName(), accessory)));
    }

    @After
    public void close() {
        m_layer.closeConnection();
    }

    @Test
    public void writesGoOutInChunksBeforeAndroidP() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 27, below Android P, and restored in finally so later tests see the
        // real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            m_layer.writeData(new byte[40000], 40000);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // 40000 = 16384 + 16384 + 7232, so the write goes out in 16384-byte chunks with the
        // remainder last.
        assertEquals(List.of(16384, 16384, 7232), AccessoryConnectionShadow.s_written);
    }

    @Test
    public void readsTakeFromTheFrontOfTheBuffer() throws Exception {
        byte[] incoming = new byte[16384];
        for (int i = 0; i < incoming.length; i++) {
            // Each 4096-byte quarter holds its own index, 0 to 3, so read positions can be
            // checked.
            incoming[i] = (byte) (i / 4096);
        }
        CountDownLatch available = new CountDownLatch(1);
        m_layer.registerDataNotification(layer -> available.countDown());
        AccessoryConnectionShadow.s_incoming.add(incoming);
        // The data notification fires once the layer has taken the transfer in, which happens off
        // the test thread, so the test waits on a latch for up to 5 s.
        assertTrue(available.await(5, TimeUnit.SECONDS));

        byte[] out = new byte[16384];
        assertEquals(4096, m_layer.readData(out, 4096));
        // The first read takes 4096 bytes, and its last byte still comes from quarter 0.
        assertEquals(0, out[4095]);
        assertEquals(12288, m_layer.readData(out, 16384));
        assertEquals(1, out[0]);
        // Only 12288 bytes remain, so the second read returns them from quarter 1 through quarter
        // 3, in order.
        assertEquals(3, out[12287]);
        // With the buffer empty, the read returns 0.
        assertEquals(0, m_layer.readData(out, 16384));
    }

    @Test
    public void aCloseIsReportedOnceAfterADelay() {
        List<IMCSDataLayer> closed = new ArrayList<>();
        m_layer.registerCloseNotification(closed::add);
        m_layer.closeConnection();
        // The second close must not add a second notification.
        m_layer.closeConnection();
        assertFalse(m_layer.isReady());
        // The notification is posted to the main looper with a 500 ms delay, so nothing arrives at
        // 499 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertTrue(closed.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // Exactly one notification, carrying the layer itself.
        assertEquals(List.of(m_layer), closed);
    }
}
