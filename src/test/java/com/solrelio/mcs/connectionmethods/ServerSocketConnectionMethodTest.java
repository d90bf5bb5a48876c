/*
 * Tests ServerSocketConnectionMethod over loopback. scanDevices opens a listener on an accept
 * thread and reports each head unit it accepts as a found device, connectDevice turns that device
 * into a data connection, and stopScan disconnects it and closes the listener. Two tests reach
 * private fields to check that a stop racing the accept thread's start leaves the port free and
 * that stop ends the broadcast thread after a rescan. A fourth calls the private
 * createBroadcastPacket through reflection to check the packet's contents.
 */
package com.solrelio.mcs.connectionmethods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrelio.mcs.connectionmanager.RecordedEvents;
import com.solrelio.weblink.core.WLTypes;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServerSocketConnectionMethodTest {

    @Test
    public void acceptsAHeadUnitAndTurnsItIntoADataConnection() throws Exception {
        int port = RecordedEvents.freePort();
        ServerSocketConnectionMethod method = new ServerSocketConnectionMethod(port, "Phone", null, 0, false);
        RecordedEvents events = new RecordedEvents();
        method.registerNotification(events);
        // The begin event is queued before any head unit connects.
        assertTrue(method.scanDevices(events, false));
        assertEquals("begin ServerSocket", events.next());
        try (Socket headUnit = RecordedEvents.connect(port)) {
            // The peer address is loopback plus the head unit's own local port, which is the
            // remote port the listener sees.
            String peer = "127.0.0.1:" + headUnit.getLocalPort();
            assertEquals("found " + peer, events.next());
            assertEquals("0.0.0.0:" + port, method.getListeningString());

            // Reports the connection through the base and returns false all the same.
            assertFalse(method.connectDevice(events.m_found.get(0)));
            // Even though connectDevice returned false, the connected event arrives and its data
            // layer is ready.
            assertEquals("connected ServerSocket " + peer, events.next());
            assertTrue(events.m_dataLayer.isReady());

            // stopScan reports the disconnect before the scan's end, and the head unit reads end
            // of stream (-1).
            method.stopScan();
            assertEquals("disconnected " + peer, events.next());
            assertEquals("end ServerSocket", events.next());
            assertEquals(-1, headUnit.getInputStream().read());
        }
        // After stopScan the port must refuse new connections within 5 s.
        assertTrue(RecordedEvents.isRefused(port));
    }

    @Test
    public void aScanStoppedBeforeItsSocketOpensLeavesThePortFree() throws Exception {
        int port = RecordedEvents.freePort();
        ServerSocketConnectionMethod method = new ServerSocketConnectionMethod(port, "Phone", null, 0, false);
        CountDownLatch stopped = new CountDownLatch(1);
        // The accept thread waits at its first log line until the scan has been stopped.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                // A suffix match skips the level and tag prefix that ShadowLog adds in front of
                // the message.
                if (line.endsWith("/ServerSocketConnectionMethod: run(): ")) {
                    try {
                        // The wait is bounded at 5 s, so a stop that never releases the latch
                        // cannot hang the test.
                        stopped.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Keeps the interrupt flag set for the thread's own code.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        Thread accept;
        try {
            method.scanDevices(new RecordedEvents(), false);
            // The private accept thread is read before stopScan, which may clear the field.
            accept = ReflectionHelpers.getField(method, "m_acceptThread");
            method.stopScan();
        } finally {
            // In a finally block, so the accept thread is freed and the log stream reset even if
            // the scan throws.
            stopped.countDown();
            ShadowLog.stream = null;
        }
        accept.join(5000);
        // Binding a new ServerSocket to the port throws if the stopped scan left it bound.
        new ServerSocket(port).close();
    }

    @Test
    public void theBroadcastEndsWithTheMethodAfterARescan() throws Exception {
        // Broadcast is enabled here, sent to loopback on a second free port.
        ServerSocketConnectionMethod method = new ServerSocketConnectionMethod(RecordedEvents.freePort(), "Phone",
                InetAddress.getLoopbackAddress(), RecordedEvents.freePort(), true);
        RecordedEvents events = new RecordedEvents();
        method.scanDevices(events, false);
        // The broadcast thread from the first scan; the rescan with refresh true must not leave it
        // running after stop.
        Thread broadcast = ReflectionHelpers.getField(method, "m_broadcastThread");
        method.scanDevices(events, true);
        method.stop();
        broadcast.join(5000);
        assertFalse(broadcast.isAlive());
    }

    @Test
    public void theBroadcastNamesTheServerAndItsPort() throws Exception {
        // createBroadcastPacket is private, so it is called through reflection.
        Method create = ServerSocketConnectionMethod.class.getDeclaredMethod("createBroadcastPacket");
        create.setAccessible(true);
        DatagramPacket packet = (DatagramPacket) create.invoke(new ServerSocketConnectionMethod(5555, "My:Host",
                null, WLTypes.SERVER_DEFAULT_BROADCAST_PORT, true));
        // The payload is the name and port joined by commas, and the colon inside "My:Host" also
        // comes out as a comma.
        assertEquals("My,Host,5555", new String(packet.getData(), 0, packet.getLength()));
        assertEquals("255.255.255.255", packet.getAddress().getHostAddress());
        assertEquals(WLTypes.SERVER_DEFAULT_BROADCAST_PORT, packet.getPort());
    }
}
