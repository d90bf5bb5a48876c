/*
 * Runs ConnectionManager end to end over real loopback sockets with one-step scenarios, recording
 * notifications as strings through RecordedEvents. Each test adds a connection method, adds a
 * scenario naming that method's ID, registers the listener, starts the manager, and stops it in a
 * finally block. The tests show that a completed scenario is neither reported again nor broken by
 * the manager's later polls, and that closing the peer drops it to step 0.
 */
package com.solrelio.mcs.connectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.connectionmethods.ServerSocketConnectionMethod;
import com.solrelio.mcs.socket.android.AndroidSocketConnectionMethod;
import com.solrelio.mcs.sockettransport.SocketLayer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    private final ConnectionManager m_manager = new ConnectionManager();
    private final RecordedEvents m_events = new RecordedEvents();

    @Test
    public void aHeadUnitOnTheServerSocketCompletesTheScenarioUntilItCloses() throws Exception {
        // freePort closes its probe socket before it returns, so the method can bind the same
        // port.
        int port = RecordedEvents.freePort();
        m_manager.addConnectionMethod(new ServerSocketConnectionMethod(port, "Phone", null, 0, false));
        // A scenario with one step, the server socket method, so reaching step 0 also completes
        // it.
        m_manager.addConnectionScenario("ServerSocket", 0, ServerSocketConnectionMethod.ID);
        m_manager.registerNotification(m_events);
        assertTrue(m_manager.start());
        try {
            // connect retries every 50 ms, up to 100 times, because the listener opens on another
            // thread after start.
            try (Socket headUnit = RecordedEvents.connect(port)) {
                assertEquals("step 0 ServerSocket", m_events.next());
                assertEquals("completed ServerSocket", m_events.next());
                // Taken from the completed notification, which stores the layer it is given.
                IMCSDataLayer layer = m_events.m_dataLayer;
                assertTrue(layer instanceof SocketLayer);

                // Later polls neither connect it again nor break it.
                Thread.sleep(1500);
                // drain does not wait, so any step or completion event from those polls would
                // already be queued.
                assertTrue(m_events.drain().isEmpty());
                layer.writeData(new byte[] {42}, 1);
                // The byte written through the layer reaches the head unit, so the socket is still
                // open after the polls.
                assertEquals(42, headUnit.getInputStream().read());
            }
            // Closing the head unit's socket drops the scenario from its only step, step 0.
            assertEquals("drop ServerSocket 0", m_events.next());
        } finally {
            m_manager.stop();
        }
        // isRefused allows up to 5 s for the listener to close after stop.
        assertTrue(RecordedEvents.isRefused(port));
    }

    @Test
    public void aFavouriteSocketDeviceIsConnectedOnce() throws Exception {
        // A loopback listener on a free port, with a backlog of 5, plays the car's side that the
        // method dials.
        try (ServerSocket car = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The method also listens on a port of its own, separate from the car's.
            AndroidSocketConnectionMethod method = new AndroidSocketConnectionMethod(RecordedEvents.freePort());
            method.addPredefinedDevice(new PeerDevice("Car", AndroidSocketConnectionMethod.ID,
                    "127.0.0.1:" + car.getLocalPort()));
            m_manager.addConnectionMethod(method);
            m_manager.addConnectionScenario("Socket", 0, AndroidSocketConnectionMethod.ID);
            m_manager.registerNotification(m_events);
            assertTrue(m_manager.start());
            // A 5 s limit makes the test fail if the first dial never arrives.
            car.setSoTimeout(5000);
            try (Socket phone = car.accept()) {
                assertEquals("step 0 Socket", m_events.next());
                assertEquals("completed Socket", m_events.next());
                // Each poll reports the favourite again; once connected it is not connected again.
                car.setSoTimeout(1500);
                // A second accept that times out within 1.5 s shows no second connection was made.
                assertThrows(SocketTimeoutException.class, car::accept);
                // The layer from the first connection is still ready after the repeated polls.
                assertTrue(m_events.m_dataLayer.isReady());
            } finally {
                m_manager.stop();
            }
        }
    }
}
