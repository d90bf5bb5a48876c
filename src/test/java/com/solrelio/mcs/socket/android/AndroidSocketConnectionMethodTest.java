/*
 * Tests AndroidSocketConnectionMethod over loopback sockets. start listens on the given port and
 * connects each peer it accepts at once, with no separate found step. connectDevice dials a
 * "host:port" address and reports success or failure through the notifications. scanDevices
 * reports predefined devices as favourites and ends before it returns.
 */
package com.solrelio.mcs.socket.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrelio.mcs.connectionmanager.PeerDevice;
import com.solrelio.mcs.connectionmanager.RecordedEvents;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidSocketConnectionMethodTest {

    private final RecordedEvents m_events = new RecordedEvents();

    @Test
    public void acceptingConnectsThePeerAtOnce() throws Exception {
        int port = RecordedEvents.freePort();
        AndroidSocketConnectionMethod method = new AndroidSocketConnectionMethod(port);
        method.registerNotification(m_events);
        assertTrue(method.start());
        try (Socket headUnit = RecordedEvents.connect(port)) {
            // Accepting reports "connected" at once, naming the peer as loopback plus the head
            // unit's local port.
            assertEquals("connected Socket 127.0.0.1:" + headUnit.getLocalPort(), m_events.next());
            assertTrue(m_events.m_dataLayer.isReady());
            assertEquals(AndroidSocketConnectionMethod.STATE_CONNECTED, method.getState());
            assertEquals("0.0.0.0:" + port, method.getListeningString());
        } finally {
            // stop runs in finally so the listener is closed even when an assertion fails.
            method.stop();
        }
    }

    @Test
    public void connectingOutReachesTheDeviceOrReportsAFailure() throws Exception {
        AndroidSocketConnectionMethod method = new AndroidSocketConnectionMethod(0);
        method.registerNotification(m_events);
        // The car listener has a backlog of 1, enough for the single dial this test makes.
        try (ServerSocket car = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String address = "127.0.0.1:" + car.getLocalPort();
            // The dial returns true, and the connected event names the address exactly as given.
            assertTrue(method.connectDevice(new PeerDevice("Car", AndroidSocketConnectionMethod.ID, address)));
            assertEquals("connected Socket " + address, m_events.next());
            // A second dial to the same listener, written as localhost this time, returns false
            // while the first connection is up.
            assertFalse(method.connectDevice(new PeerDevice("Car", AndroidSocketConnectionMethod.ID,
                    "localhost:" + car.getLocalPort())));

            // freePort has closed its probe socket, so nothing listens there and the dial fails.
            String closed = "127.0.0.1:" + RecordedEvents.freePort();
            assertFalse(method.connectDevice(new PeerDevice("Car", AndroidSocketConnectionMethod.ID, closed)));
            assertEquals("failed " + closed, m_events.next());
        } finally {
            method.stop();
        }
    }

    @Test
    public void scanningListsThePredefinedDevicesAsFavourites() {
        AndroidSocketConnectionMethod method = new AndroidSocketConnectionMethod(0);
        method.addPredefinedDevice(new PeerDevice("Car", AndroidSocketConnectionMethod.ID, "127.0.0.1:5000"));
        // drain does not wait, so all three events must be queued by the time scanDevices returns.
        assertTrue(method.scanDevices(m_events, false));
        assertEquals(List.of("begin Socket", "found 127.0.0.1:5000 favourite", "end Socket"), m_events.drain());
    }
}
