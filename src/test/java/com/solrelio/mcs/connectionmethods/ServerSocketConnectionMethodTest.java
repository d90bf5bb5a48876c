package com.solrelio.mcs.connectionmethods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrelio.mcs.connectionmanager.RecordedEvents;
import com.solrelio.weblink.core.WLTypes;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerSocketConnectionMethodTest {

    @Test
    public void acceptsAHeadUnitAndTurnsItIntoADataConnection() throws Exception {
        int port = RecordedEvents.freePort();
        ServerSocketConnectionMethod method = new ServerSocketConnectionMethod(port, "Phone", null, 0, false);
        RecordedEvents events = new RecordedEvents();
        method.registerNotification(events);
        assertTrue(method.scanDevices(events, false));
        assertEquals("begin ServerSocket", events.next());
        try (Socket headUnit = RecordedEvents.connect(port)) {
            String peer = "127.0.0.1:" + headUnit.getLocalPort();
            assertEquals("found " + peer, events.next());
            assertEquals("0.0.0.0:" + port, method.getListeningString());

            // Reports the connection through the base and returns false all the same.
            assertFalse(method.connectDevice(events.m_found.get(0)));
            assertEquals("connected ServerSocket " + peer, events.next());
            assertTrue(events.m_dataLayer.isReady());

            method.stopScan();
            assertEquals("disconnected " + peer, events.next());
            assertEquals("end ServerSocket", events.next());
            assertEquals(-1, headUnit.getInputStream().read());
        }
        assertTrue(RecordedEvents.isRefused(port));
    }

    @Test
    public void theBroadcastNamesTheServerAndItsPort() throws Exception {
        Method create = ServerSocketConnectionMethod.class.getDeclaredMethod("createBroadcastPacket");
        create.setAccessible(true);
        DatagramPacket packet = (DatagramPacket) create.invoke(new ServerSocketConnectionMethod(5555, "My:Host",
                null, WLTypes.SERVER_DEFAULT_BROADCAST_PORT, true));
        assertEquals("My,Host,5555", new String(packet.getData(), 0, packet.getLength()));
        assertEquals("255.255.255.255", packet.getAddress().getHostAddress());
        assertEquals(WLTypes.SERVER_DEFAULT_BROADCAST_PORT, packet.getPort());
    }
}
