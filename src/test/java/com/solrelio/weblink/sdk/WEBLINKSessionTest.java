/*
 * Drives a WEBLINK session over a loopback socket, with the test writing and reading raw frames.
 * Each frame is an unsigned 16-bit ID, a 32-bit payload length and the payload, and replies are
 * read back in the same framing. setUp registers a notification that pushes every callback into
 * one queue, starts the session on a SocketLayer over the accepted socket and sends an 800x480
 * handshake, so every test begins with the size event and then the connection queued. Tests that
 * do not check these two consume them first, and tearDown clears the notification so the singleton
 * keeps nothing for the next test.
 */
package com.solrelio.weblink.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solrelio.mcs.sockettransport.SocketLayer;
import com.solrelio.weblink.core.IWebLinkConnection;
import com.solrelio.weblink.core.WLClientFeatures;
import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.weblink.core.commandhandling.Command;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's end of a loopback socket runs the session; the test plays the head unit.
 */
@RunWith(RobolectricTestRunner.class)
public class WEBLINKSessionTest {

    /**
     * One queue for every callback; tests tell events apart by order and type.
     */
    private final BlockingQueue<Object> m_events = new LinkedBlockingQueue<>();
    /**
     * The session is started on this instance, while commands below are sent through
     * WEBLINK.getInstance.
     */
    private final WEBLINK m_weblink = WEBLINK.getInstanceInternal();
    private ServerSocket m_server;
    private Socket m_headUnit;
    private DataOutputStream m_out;
    private IWebLinkConnection m_connection;

    @Before
    public void connectAndSendDisplaySize() throws Exception {
        m_weblink.setNotification(new IWebLinkSessionNotification() {
            @Override
            public void onClientConnected(int width, int height, IWebLinkConnection connection) {
                m_events.add(width + "x" + height);
                m_events.add(connection);
            }

            @Override
            public void onClientDisconnected() {
                m_events.add("disconnected");
            }

            @Override
            public void onClientFeaturesUpdated(WLClientFeatures clientFeatures) {
                m_events.add(clientFeatures);
            }

            @Override
            public void onClientIdentityReceived(DeviceIdentity clientIdentity) {
                m_events.add(clientIdentity);
            }
        });
        // Port 0 picks a free port; a backlog of 1 is enough for the single head unit connection.
        m_server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        m_headUnit = new Socket(InetAddress.getLoopbackAddress(), m_server.getLocalPort());
        // Reads on the head unit's side give up after 5 s instead of blocking a failing test.
        m_headUnit.setSoTimeout(5000);
        m_out = new DataOutputStream(m_headUnit.getOutputStream());
        SocketLayer layer = new SocketLayer();
        // The head unit socket has already connected, so accept returns at once.
        layer.attachSocket(m_server.accept());
        m_connection = m_weblink.startSession(layer);
        // The handshake payload is two 32-bit ints, width then height.
        send(WLTypes.SESSION_HANDSHAKE_ID, ByteBuffer.allocate(8).putInt(800).putInt(480).array());
    }

    @After
    public void close() throws IOException {
        m_weblink.endSession();
        m_weblink.setNotification(null);
        m_headUnit.close();
        m_server.close();
    }

    private void send(int id, byte[] payload) throws IOException {
        // writeShort sends the low 16 bits, which the session's header and readUnsignedShort below
        // treat as the ID.
        m_out.writeShort(id);
        m_out.writeInt(payload.length);
        m_out.write(payload);
        m_out.flush();
    }

    private Object nextEvent() throws InterruptedException {
        // Gives null after 5 s with no event, which then fails the assertion or cast that uses it.
        return m_events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void aHeadUnitOnLoopbackStartsASession() throws Exception {
        assertEquals("800x480", nextEvent());
        assertSame(m_connection, nextEvent());
        assertEquals(800, m_weblink.getClientWidth());
        assertEquals(480, m_weblink.getClientHeight());
    }

    @Test
    public void featuresAndIdentityReachWEBLINK() throws Exception {
        send(WLTypes.CLIENT_FEATURES_COMMAND, "remotePointingDevice=multi|dpiX=240".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream identity = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(identity);
        // Thirteen modified UTF-8 strings; by the assertions below, the fourth is the
        // manufacturer, the ninth the OS version and the last the SDK version.
        for (String field : new String[] {"id", "HU", "", "ATC", "M1", "BR", "s1", "Linux", "4.2", "hu", "v", "1.0", "2.9"}) {
            out.writeUTF(field);
        }
        send(WLTypes.IDENTITY_COMMAND_ID, identity.toByteArray());
        // Skip the handshake's size and connection events.
        nextEvent();
        nextEvent();

        // Features are reported before the identity, in the order their frames were sent.
        assertTrue(nextEvent() instanceof WLClientFeatures);
        assertEquals("remotePointingDevice=multi|dpiX=240", m_weblink.getClientFeaturesString());
        assertEquals(WLClientFeatures.WLRemotePointingDeviceCapability.REMOTE_MULTI_TOUCH_READY,
                m_weblink.getClientFeatures().getRemotePointingDeviceCapability());
        Object identityEvent = nextEvent();
        assertSame(m_weblink.getClientIdentity(), identityEvent);
        assertEquals("ATC", m_weblink.getClientIdentity().getManufacturer());
        assertEquals("4.2", m_weblink.getClientIdentity().getOsVerison());
        assertEquals("2.9", m_weblink.getClientIdentity().getWLSDKVersion());
    }

    @Test
    public void commandsReachTheirHandlerAndTheHeadUnit() throws Exception {
        m_connection.registerHandler((short) WLTypes.HID_STATUS_COMMAND_ID, command -> m_events.add(command));
        nextEvent();
        nextEvent();
        // The header and the payload arrive in two pieces.
        m_out.writeShort(WLTypes.HID_STATUS_COMMAND_ID);
        m_out.writeInt(4);
        m_out.flush();
        // The 4-byte payload is the int 3 written big-endian, hence the bytes 0, 0, 0, 3 checked
        // below.
        m_out.writeInt(3);
        m_out.flush();

        Command received = (Command) nextEvent();
        assertEquals(WLTypes.HID_STATUS_COMMAND_ID, received.getCommandID());
        assertArrayEquals(new byte[] {0, 0, 0, 3}, received.getRawCommandData().getPayload());

        // Returns true while the session is open; the frame goes to the head unit's socket.
        assertTrue(WEBLINK.getInstance().sendCommand(new Command(WLTypes.HID_REQUEST_COMMAND_ID, new byte[] {9, 8})));
        DataInputStream in = new DataInputStream(m_headUnit.getInputStream());
        // The reply has the same header: the ID, then length 2, then the two bytes.
        assertEquals(WLTypes.HID_REQUEST_COMMAND_ID, in.readUnsignedShort());
        assertEquals(2, in.readInt());
        assertEquals(9, in.readByte());
        assertEquals(8, in.readByte());
    }

    @Test
    public void aDisconnectEndsTheSession() throws Exception {
        send(WLTypes.CLIENT_FEATURES_COMMAND, "dpiX=240".getBytes(StandardCharsets.UTF_8));
        // Three events: the size, the connection and the features update.
        nextEvent();
        nextEvent();
        nextEvent();
        // Closing the head unit's end makes the session reach end of stream.
        m_headUnit.close();

        assertEquals("disconnected", nextEvent());
        assertFalse(WEBLINK.getInstance().sendCommand(new Command(WLTypes.HID_REQUEST_COMMAND_ID, new byte[0])));
        // The features of the ended session are cleared with it.
        assertNull(m_weblink.getClientFeaturesString());
    }

    @Test
    public void aBrokenFrameEndsTheSession() throws Exception {
        nextEvent();
        nextEvent();
        m_out.writeShort(WLTypes.APP_CATALOG_COMMAND_ID);
        // A length of -1 cannot size a payload; the session ends instead of reading on.
        m_out.writeInt(-1);
        m_out.flush();

        assertEquals("disconnected", nextEvent());
        // read returning -1 shows the session closed its side of the socket.
        assertEquals(-1, m_headUnit.getInputStream().read());
    }
}
