package com.solrelio.mcs.connectionmanager;

import static org.junit.Assert.assertTrue;

import com.solrelio.mcs.common.IMCSDataLayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Records the notifications of connection methods, scenarios and scans as short lines, in order,
 * for the tests to wait on; plus loopback helpers.
 */
public class RecordedEvents implements IConnectionMethodNotification, IConnectionScenarioNotification,
        IDeviceScanningNotification {
    private final BlockingQueue<String> m_events = new LinkedBlockingQueue<>();
    public final List<PeerDevice> m_found = new CopyOnWriteArrayList<>();
    public volatile IMCSDataLayer m_dataLayer;

    /** The next event, or null after 5 s. */
    public String next() throws InterruptedException {
        return m_events.poll(5, TimeUnit.SECONDS);
    }

    public List<String> drain() {
        List<String> events = new ArrayList<>();
        m_events.drainTo(events);
        return events;
    }

    @Override
    public boolean onDeviceConnected(ConnectionMethod cm, PeerDevice device, IMCSDataLayer dataLayer) {
        m_dataLayer = dataLayer;
        m_events.add("connected " + device.getConnectionMethodID() + " " + device.getAddress());
        return true;
    }

    @Override
    public void onDeviceConnectFailed(ConnectionMethod cm, PeerDevice device, EConnectionResult result) {
        m_events.add("failed " + device.getAddress());
    }

    @Override
    public void onDeviceDisconnected(ConnectionMethod cm, PeerDevice device) {
        m_events.add("disconnected " + device.getAddress());
    }

    @Override
    public void onNewConnectionStepReached(ConnectionScenario scenario, ConnectionMethod cm, PeerDevice device,
                                           IMCSDataLayer dataLayer, int step) {
        m_events.add("step " + step + " " + cm.getConnectionMethodID());
    }

    @Override
    public void onConnectionScenarioCompleted(ConnectionScenario scenario, ConnectionMethod cm, PeerDevice device,
                                              IMCSDataLayer dataLayer) {
        m_dataLayer = dataLayer;
        m_events.add("completed " + cm.getConnectionMethodID());
    }

    @Override
    public void onConnectionDropToStep(ConnectionScenario scenario, ConnectionMethod cm, PeerDevice device,
                                       IMCSDataLayer dataLayer, int step) {
        m_events.add("drop " + cm.getConnectionMethodID() + " " + step);
    }

    @Override
    public boolean onDeviceScanningBegin(String connectionMethodID) {
        m_events.add("begin " + connectionMethodID);
        return true;
    }

    @Override
    public void onDeviceFound(PeerDevice device) {
        m_found.add(device);
        m_events.add("found " + device.getAddress() + (device.isFavorite() ? " favourite" : ""));
    }

    @Override
    public void onDeviceScanningEnd(String connectionMethodID) {
        m_events.add("end " + connectionMethodID);
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Connects to a loopback port, waiting up to 5 s for a listener that starts on a thread. */
    public static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /** A head unit reads what the app sends (the car screen's frames); this one drops it. */
    public static void discardInput(Socket headUnit) {
        Thread reader = new Thread(() -> {
            try {
                headUnit.getInputStream().transferTo(OutputStream.nullOutputStream());
            } catch (IOException e) {
                // closed
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Waits up to 5 s for the condition, and fails the test if it never holds. */
    public static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Whether connects to the port are refused within 5 s. A closed listener can still take a
     * connect while its accept thread is leaving the accept call.
     */
    public static boolean isRefused(int port) throws Exception {
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                Thread.sleep(50);
            } catch (ConnectException e) {
                return true;
            }
        }
        return false;
    }
}
