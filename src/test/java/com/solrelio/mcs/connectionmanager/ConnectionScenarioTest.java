/*
 * Tests ConnectionScenario's step logic inside ConnectionManager without real transport.
 * StepMethod reports a connection whenever a test calls connect, through the base class's
 * addConnection, and records each disconnect before removing it. setUp registers three such
 * methods, USB, Socket and ServerSocket, and a recording listener. Each scenario lists method IDs
 * in step order, and RecordedEvents turns its notifications into strings. The tests show that
 * steps advance only in order, that a disconnect drops later steps first, that a device another
 * scenario holds stays connected, and that PeerDevice equality ignores the name.
 */
package com.solrelio.mcs.connectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.sockettransport.SocketLayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionScenarioTest {

    /** A connection method that connects whatever the test tells it to, and notes disconnects. */
    private static class StepMethod extends ConnectionMethod {
        private final String m_id;
        /**
         * Package-visible so tests can check which devices the manager asked this method to
         * disconnect.
         */
        final List<PeerDevice> m_disconnected = new ArrayList<>();

        StepMethod(String id) {
            m_id = id;
        }

        /**
         * Builds a device named "dev" for this method's ID and reports it with a new SocketLayer;
         * the manager hears of it through the method's notifications.
         */
        PeerDevice connect(String address) {
            PeerDevice device = new PeerDevice("dev", m_id, address);
            addConnection(device, new SocketLayer());
            return device;
        }

        @Override
        protected boolean disconnectDevice(PeerDevice device) {
            m_disconnected.add(device);
            return removeConnection(device);
        }

        /**
         * The other overrides do nothing: start succeeds, scans and outbound connects report
         * false, and address lookups find nothing.
         */
        @Override public boolean start() { return true; }
        @Override public void stop() { }
        @Override public boolean scanDevices(IDeviceScanningNotification n, boolean refresh) { return false; }
        @Override protected boolean stopScan() { return true; }
        @Override public boolean connectDevice(PeerDevice device) { return false; }
        @Override protected boolean authorizeDevice(PeerDevice device, String authData) { return true; }
        @Override protected boolean deauthorizeDevice(PeerDevice device) { return true; }
        @Override public PeerDevice getDeviceForAddress(IMCSConnectionAddress address) { return null; }
        @Override public String getConnectionMethodID() { return m_id; }
        @Override protected String getSystemName() { return m_id; }
        @Override public boolean isAvailable() { return true; }
    }

    private final ConnectionManager m_manager = new ConnectionManager();
    private final StepMethod m_usb = new StepMethod("USB");
    private final StepMethod m_socket = new StepMethod("Socket");
    private final StepMethod m_server = new StepMethod("ServerSocket");
    private final RecordedEvents m_events = new RecordedEvents();

    @Before
    public void setUp() {
        m_manager.addConnectionMethod(m_usb);
        m_manager.addConnectionMethod(m_socket);
        m_manager.addConnectionMethod(m_server);
        m_manager.registerNotification(m_events);
    }

    @Test
    public void stepsAdvanceInOrderAndADisconnectDropsToTheRightStep() {
        // The three IDs are the steps 0, 1 and 2, in that order.
        ConnectionScenario scenario = m_manager.addConnectionScenario("chain", 1, "USB", "Socket", "ServerSocket");
        // A Socket device that connects before step 0 (USB) does not start the scenario, so no
        // step is reached yet.
        m_socket.connect("early");
        assertEquals(-1, scenario.getCurrentConnectionStep());

        m_usb.connect("usb");
        PeerDevice socket = m_socket.connect("socket");
        PeerDevice server = m_server.connect("server");
        // Reaching the last step reports both the step and the completion.
        assertEquals(List.of("step 0 USB", "step 1 Socket", "step 2 ServerSocket", "completed ServerSocket"),
                m_events.drain());
        assertTrue(scenario.isConnected());

        // Losing the step 1 device drops the later step first, then step 1 itself, each event
        // naming the method and its step; the scenario stays at step 0.
        m_socket.disconnectDevice(socket);
        assertEquals(List.of("drop ServerSocket 2", "drop Socket 1"), m_events.drain());
        assertEquals(0, scenario.getCurrentConnectionStep());
        assertFalse(scenario.isConnected());
        // Only the step 2 device is disconnected by the manager, and the USB device of step 0
        // stays connected.
        assertEquals(List.of(server), m_server.m_disconnected);
        // The lookup device has another name, yet it matches, because equality goes by method ID
        // and address.
        assertTrue(m_usb.isDeviceConnected(new PeerDevice("", "USB", "usb")));
    }

    @Test
    public void aDeviceThatAnotherScenarioHoldsStaysConnected() {
        // The server device is step 1 of "chain" and step 0 of "direct", so two scenarios use it.
        m_manager.addConnectionScenario("chain", 1, "Socket", "ServerSocket");
        ConnectionScenario direct = m_manager.addConnectionScenario("direct", 2, "ServerSocket");
        PeerDevice socket = m_socket.connect("socket");
        PeerDevice server = m_server.connect("server");
        assertTrue(m_manager.isDeviceUsed(server));

        // Dropping chain's steps would take its ServerSocket step down, but "direct" still holds
        // that device, so it is not disconnected.
        m_socket.disconnectDevice(socket);
        assertTrue(m_server.m_disconnected.isEmpty());
        assertTrue(direct.isConnected());
        // Once disconnected, the socket device is no longer counted as used.
        assertFalse(m_manager.isDeviceUsed(socket));
    }

    @Test
    public void aNewActiveDeviceDropsTheStepsAndRedoesOnlyAFirstStep() {
        ConnectionScenario chain = m_manager.addConnectionScenario("chain", 1, "USB", "Socket");
        ConnectionScenario direct = m_manager.addConnectionScenario("direct", 2, "ServerSocket");
        m_usb.connect("usb");
        m_socket.connect("socket");
        m_server.connect("server");
        // Both scenarios are complete here, and the setup's events are cleared.
        m_events.drain();

        // Socket is chain's step 1, not its first step, so a new Socket device makes chain drop
        // every step, return to -1 and return false.
        assertFalse(chain.setNewActiveDevice(new PeerDevice("dev", "Socket", "other")));
        assertEquals(List.of("drop Socket 1", "drop USB 0"), m_events.drain());
        assertEquals(-1, chain.getCurrentConnectionStep());
        assertFalse(chain.isConnected());

        // ServerSocket is direct's first step, so it is dropped and then redone with the new
        // device, ending completed and returning true.
        assertTrue(direct.setNewActiveDevice(new PeerDevice("dev", "ServerSocket", "other")));
        assertEquals(List.of("drop ServerSocket 0", "step 0 ServerSocket", "completed ServerSocket"), m_events.drain());
        assertTrue(direct.isConnected());
    }

    @Test
    public void devicesBuiltApartWithTheSameMethodAndAddressMeetInHashedSets() {
        PeerDevice device = new PeerDevice("dev", "USB", "usb");
        PeerDevice again = new PeerDevice("other name", "USB", "usb");
        // Devices built apart, with the same method and address but different names, must be equal
        // and share a hash code for a HashSet to find one from the other.
        assertTrue(new HashSet<>(List.of(device)).contains(again));
        // The set keeps only one of the two.
        assertEquals(1, new HashSet<>(List.of(device, again)).size());
    }
}
