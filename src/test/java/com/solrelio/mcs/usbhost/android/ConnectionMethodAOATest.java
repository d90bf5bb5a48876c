/*
 * Drives ConnectionMethodAOA under Robolectric with AccessoryConnectionShadow, feeding it USB
 * devices through the shadow UsbManager and checking what it reports to a RecordedEvents. Each
 * test starts from a reset shadow and a started method, and stops the method afterwards. The
 * method's private AOAListener is read by reflection so tests can see its permission and rejection
 * state. That state changes on the listener's own scan schedule, so checks on it poll through
 * await instead of looking once. Permission answers arrive as broadcasts, and the main looper is
 * idled so the receiver runs before the next assertion.
 */
package com.solrelio.mcs.usbhost.android;

import static com.solrelio.mcs.usbhost.android.AccessoryConnectionShadow.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.solrelio.mcs.connectionmanager.PeerDevice;
import com.solrelio.mcs.connectionmanager.RecordedEvents;

import java.util.List;
import java.util.function.BooleanSupplier;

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
public class ConnectionMethodAOATest {

    private final Context m_context = RuntimeEnvironment.getApplication();
    private final UsbManager m_usb = (UsbManager) m_context.getSystemService(Context.USB_SERVICE);
    private final ConnectionMethodAOA m_method = new ConnectionMethodAOA(m_context);
    /**
     * Read from the private field m_listener of m_method, so renaming that field makes every test
     * fail while the fields are set up.
     */
    private final AOAListener m_listener = ReflectionHelpers.getField(m_method, "m_listener");
    private final RecordedEvents m_events = new RecordedEvents();
    private final UsbDevice m_phone = device("/dev/bus/usb/001/002", 0x04e8, 0x6860, 0xff);
    /**
     * Built from the same manager, name and device the listener sees, so isPermissionRequested and
     * getUSBDevices comparisons rely on UsbAddress equality.
     */
    private final UsbAddress m_phoneAddress = new UsbAddress(m_usb, m_phone.getDeviceName(), m_phone);

    @Before
    public void start() {
        // Shadow state such as s_controlRequests is static, so it is cleared before the method
        // starts; otherwise requests from an earlier test would still be listed.
        AccessoryConnectionShadow.reset();
        m_method.registerNotification(m_events);
        assertTrue(m_method.start());
    }

    @After
    public void stop() {
        m_method.stop();
    }

    @Test
    public void aGrantedPhoneIsSwitchedToAccessoryModeThenReportedAndOpened() throws Exception {
        // Added first without permission so the listener asks for it; the second add with true
        // grants it in the shadow manager before the broadcast answer arrives.
        shadowOf(m_usb).addOrUpdateUsbDevice(m_phone, false);
        await(() -> m_listener.isPermissionRequested(m_phoneAddress));
        shadowOf(m_usb).addOrUpdateUsbDevice(m_phone, true);
        answerPermission(m_phone, true);
        // The expected switch to accessory mode: one request 51, then a request 52 for each string
        // index from 0 to 5 with its value, then one request 53.
        assertEquals(List.of("51:0", "52:0:Sample Vendor Co.", "52:1:weblinkClient", "52:2:WebLink Client",
                "52:3:1.0", "52:4:http://www.vendor.example/WL", "52:5:0123456789", "53:0"),
                AccessoryConnectionShadow.s_controlRequests);

        // The phone comes back as an accessory.
        shadowOf(m_usb).removeUsbDevice(m_phone);
        // A new device name and product ID, so the scan has to find this second device rather than
        // the phone.
        shadowOf(m_usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x18d1, 0x2d00, 0xff), true);
        assertEquals("connected USB /dev/bus/usb/001/003", scanAndConnect());
        assertTrue(m_events.m_dataLayer instanceof AOALayer);
        assertTrue(m_events.m_dataLayer.isReady());
    }

    @Test
    public void aDeniedPhoneIsNotAskedAgainAndAnAppleDeviceIsNeverListed() throws Exception {
        // Added without permission, yet the listing below holds only the phone, so a device with
        // vendor 0x05ac is left out and never asked.
        shadowOf(m_usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/009", 0x05ac, 0x12a8, 0xff), false);
        shadowOf(m_usb).addOrUpdateUsbDevice(m_phone, false);
        await(() -> m_listener.isPermissionRequested(m_phoneAddress));
        assertEquals(List.of(m_phoneAddress), m_listener.getUSBDevices());

        answerPermission(m_phone, false);
        assertTrue(m_listener.isRejected(m_phoneAddress));
        // After a denial the request flag is cleared and the rejection is kept, so later scans do
        // not ask again.
        assertFalse(m_listener.isPermissionRequested(m_phoneAddress));
    }

    @Test
    public void onlyAnAccessoryThatIsUnpluggedIsDisconnected() throws Exception {
        UsbDevice accessory = device("/dev/bus/usb/001/003", 0x18d1, 0x2d01, 0xff);
        shadowOf(m_usb).addOrUpdateUsbDevice(accessory, true);
        assertEquals("connected USB /dev/bus/usb/001/003", scanAndConnect());

        // A phone arriving while an accessory is connected only leads to a permission request;
        // drain shows no connection event came of it.
        shadowOf(m_usb).addOrUpdateUsbDevice(m_phone, false);
        await(() -> m_listener.isPermissionRequested(m_phoneAddress));
        assertTrue(m_events.drain().isEmpty());

        shadowOf(m_usb).removeUsbDevice(accessory);
        assertEquals("disconnected /dev/bus/usb/001/003", m_events.next());
        assertFalse(m_events.m_dataLayer.isReady());
    }

    @Test
    public void withoutTheUsbServiceTheDeviceFiltersAreIgnored() {
        // getSystemService throws for every name, so the method has no UsbManager; the filter
        // calls below must still not throw, and start returns false.
        ConnectionMethodAOA method = new ConnectionMethodAOA(new ContextWrapper(m_context) {
            @Override
            public Object getSystemService(String name) {
                throw new IllegalStateException("no USB host");
            }
        });
        method.addDeviceClass(0xff, AOAListener.MATCH_ALL, AOAListener.MATCH_ALL);
        method.disallowDevice(0x04e8, AOAListener.MATCH_ALL);
        assertFalse(method.start());
    }

    /** Scans as the manager does until the accessory is reported, connects it, and returns the event. */
    private String scanAndConnect() throws Exception {
        RecordedEvents scan = new RecordedEvents();
        // scanDevices can return true before anything is found, so both the return value and a
        // non-empty found list are awaited.
        await(() -> m_method.scanDevices(scan, false) && !scan.m_found.isEmpty());
        PeerDevice found = scan.m_found.get(0);
        assertTrue(found.isAuthorized());
        assertTrue(m_method.connectDevice(found));
        return m_events.next();
    }

    /** What the system sends back when the user answers the permission dialog. */
    private void answerPermission(UsbDevice device, boolean granted) {
        m_context.sendBroadcast(new Intent(AOAListener.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // sendBroadcast only queues the delivery; idling the main looper runs the receiver before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 5 s for the condition; the listener's scan thread polls once a second. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 100 tries of 50 ms give the 5 s limit; the assert after the loop fails if the condition
        // is still false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
