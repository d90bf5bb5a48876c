/*
 * Tests two device filters of AOAListener on devices built by AccessoryConnectionShadow.device: a
 * block list by vendor and product, and a filter on interface class and protocol that accessory
 * devices pass anyway.
 */
package com.solrelio.mcs.usbhost.android;

import static com.solrelio.mcs.usbhost.android.AccessoryConnectionShadow.device;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AOAListenerTest {

    private final AOAListener m_listener = new AOAListener(RuntimeEnvironment.getApplication(),
            "Maker", "Model", "Description", "1.0", "http://host.example", "42");

    @Test
    public void disallowedVendorsAndProductsAreRejected() {
        // This vendor and product pair is blocked with no disallowDevice call.
        assertTrue(m_listener.isDisallowed(device("a", 0x05ac, 0x12a8, 0xff)));
        assertFalse(m_listener.isDisallowed(device("b", 0x18d1, 0x4ee7, 0xff)));
        // MATCH_ALL in the vendor position blocks product 0x1234 for any vendor, while product
        // 0x1235 still passes.
        m_listener.disallowDevice(AOAListener.MATCH_ALL, 0x1234);
        assertTrue(m_listener.isDisallowed(device("c", 0x2222, 0x1234, 0xff)));
        assertFalse(m_listener.isDisallowed(device("d", 0x2222, 0x1235, 0xff)));
    }

    @Test
    public void configuredClassesLimitTheDevicesExceptAccessories() {
        // With no classes configured, an interface of any class passes.
        assertTrue(m_listener.matchesConfiguredClassAndProtocol(device("a", 0x2222, 1, 0x08)));
        // Matches the interface that device() builds (class 0xff, subclass 0x42, protocol 1), so
        // class 0x08 no longer passes.
        m_listener.addDeviceClass(0xff, 0x42, 1);
        assertTrue(m_listener.matchesConfiguredClassAndProtocol(device("b", 0x2222, 1, 0xff)));
        assertFalse(m_listener.matchesConfiguredClassAndProtocol(device("c", 0x2222, 1, 0x08)));
        // This vendor and product pair passes even with class 0x08.
        assertTrue(m_listener.matchesConfiguredClassAndProtocol(device("d", 0x18d1, 0x2d00, 0x08)));
    }
}
