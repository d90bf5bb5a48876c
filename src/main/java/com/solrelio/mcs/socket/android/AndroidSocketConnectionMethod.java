/*
 * Runs a TCP socket transport that listens on one port through a background accept thread and can
 * also open outgoing connections to IPv4 host:port addresses. Each socket, accepted or connected,
 * is wrapped in a new SocketLayer, which replaces and closes the previous one, and is registered
 * with the base class under a PeerDevice whose address is "ip:port". start() must run before
 * incoming connections are accepted, and stop() closes the current connection and cancels the
 * accept thread. A plain int state moves between none, listen, connecting and connected as these
 * paths run.
 */
package com.solrelio.mcs.socket.android;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.mcs.connectionmanager.PeerDevice;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.sockettransport.SocketLayer;
import com.solrelio.mcs.tcpip.TCPIPAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class AndroidSocketConnectionMethod extends ConnectionMethod {
	private static final String TAG = "SocketConnectionMethod";
	private static final boolean DEBUG = true;

	/**
	 * Port the accept thread binds its ServerSocket to; fixed by the constructor.
	 */
	protected int m_listenPort;
	public static final String ID = "Socket";
	private static final String SYSTEM_NAME = "Socket";

	public static final int STATE_NONE = 0;       // we're doing nothing
	public static final int STATE_LISTEN = 1;     // now listening for incoming connections
	@Deprecated
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
	@Deprecated
	public static final int STATE_CONNECTED = 3;  // now connected to a remote device

	/**
	 * Written from caller threads, the accept thread and connect threads through setState, and
	 * read back through getState.
	 */
	private int m_state;
	private AcceptThread m_acceptThread;
	/**
	 * Decides whether a dropped or failed connection returns the state to LISTEN or to NONE.
	 */
	private boolean m_isRunning;
	/**
	 * Stays empty until the accept thread binds, then holds the listening socket's address and
	 * port.
	 */
	private String m_listeningString = "";
	private String m_deviceName = "Network";
	/**
	 * Holds only the most recent connection; onConnectionEstablished closes the earlier one before
	 * replacing it.
	 */
	SocketLayer m_dataLayer;

	public AndroidSocketConnectionMethod(int listenPort) {
		m_listenPort = listenPort;
		m_state = STATE_NONE;
	}

	@Deprecated
	@SuppressWarnings("unused")
	public void connect(String ipAddress, int port) {
		new ConnectThread(ipAddress, port, getPeerDevice(ipAddress + ":" + port)).start();
	}

	@Deprecated
	@SuppressWarnings("unused")
	public void disconnect() {
		// isReady guards against closing a layer that never had a live socket.
		if (m_dataLayer != null && m_dataLayer.isReady()) {
			m_dataLayer.closeConnection();
		}
		m_dataLayer = null;

		if (m_isRunning) {
			setState(STATE_LISTEN);
		}
		else {
			setState(STATE_NONE);
		}
	}

	@Override
	public synchronized boolean start() {
		if (DEBUG)
			MCSLogger.log(MCSLogger.eDebug, TAG, "START");

		// A thread that ended (its port was busy) is replaced.
		if (m_acceptThread == null || !m_acceptThread.isAlive()) {
			m_acceptThread = new AcceptThread();
			m_acceptThread.start();
		}
		m_isRunning = true;

		setState(STATE_LISTEN);

		return true;
	}

	/**
	 * Synchronized on the outer instance, so the accept thread, connect threads, start and stop
	 * never swap m_dataLayer at the same time.
	 */
	private synchronized void onConnectionEstablished(Socket socket) {

		// Notify the data layer about the connection
		if (DEBUG) {
			MCSLogger.log(MCSLogger.eDebug, TAG, "Established connection with "
					+ socket.getRemoteSocketAddress().toString());
		}

		setState(STATE_CONNECTED);

		SocketLayer dataLayer = new SocketLayer();
		dataLayer.attachSocket(socket);
		// The layer reports its own closing back to this connection method.
		dataLayer.registerCloseNotification(this);
		
		// Closing the earlier layer first keeps at most one connection open through this method.
		if (m_dataLayer != null)
			m_dataLayer.closeConnection();
		m_dataLayer = dataLayer;

		PeerDevice peerDevice = getPeerDevice(socket.getInetAddress()
				.getHostAddress() + ":" + socket.getPort());
		addConnection(peerDevice, dataLayer);

	}

	@Override
	public synchronized void stop() {
		MCSLogger.log(MCSLogger.eDebug, TAG, "stop");

		m_isRunning = false;

		// Sets the field directly; this has the same effect as setState(STATE_NONE).
		m_state = STATE_NONE;

		if (m_dataLayer != null) {
			m_dataLayer.closeConnection();
			m_dataLayer = null;
		}

		if (m_acceptThread != null) {
			// Closing the listening socket makes the blocked accept() throw, so the loop can see
			// m_canceled and end.
			m_acceptThread.cancel();
			m_acceptThread = null;
		}
	}

	/**
	 * Runs on a ConnectThread; the state goes back to LISTEN only while the method is still
	 * started.
	 */
	private void onConnectionFailed(PeerDevice peerDevice) {
		if (m_isRunning) {
			setState(STATE_LISTEN);
		}
		else {
			setState(STATE_NONE);
		}

		// notify the connection method about the failure
		super.onConnectFailed(peerDevice);
	}

	private void setState(int newState) {
		m_state = newState;
	}

	/**
	 * Builds a fresh PeerDevice on each call, always authorized, not a favorite, with empty
	 * settings and this method's ID.
	 */
	private PeerDevice getPeerDevice(String address) {
		PeerDevice pairedDevice = new PeerDevice();
		pairedDevice.setName(getDeviceName());
		pairedDevice.setAddress(address);
		pairedDevice.setFavorite(false);
		pairedDevice.setAuthorized(true);
		pairedDevice.setSettings("");
		pairedDevice.setConnMethodID(getConnectionMethodID());
		return pairedDevice;
	}

	private class AcceptThread extends Thread {
		private ServerSocket m_listenSocket = null;
		/**
		 * Set by cancel() from another thread and polled by the run loop.
		 */
		private boolean m_canceled = false;

		public AcceptThread() {
			setName("Socket AcceptThread");
		}

		// Synchronized with cancel(): after cancel() no socket is opened.
		private synchronized boolean prepareSocket() {
			if (m_canceled)
				return false;
			try {
				// If the port is busy this throws and the thread ends, which lets a later start()
				// create a new thread.
				m_listenSocket = new ServerSocket(m_listenPort);
				m_listeningString = m_listenSocket.getInetAddress() //
						.getHostAddress() //
						+ ":"
						+ Integer.toString(m_listenPort);

				if (DEBUG) {
					MCSLogger.log(MCSLogger.eDebug, TAG, "Listening as "
							+ m_listeningString);
				}
			} catch (IOException e) {
				MCSLogger.log(MCSLogger.eError, TAG, "listen() failed", e);
				m_listenSocket = null;
				return false;
			}
			return true;
		}

		@Override
		public void run() {
			// When binding fails or cancel came first, the thread ends at once without looping.
			if (!prepareSocket())
				return;

			// Listen to the server socket if we're not connected
			while (!m_canceled) {
				// Each pass handles one incoming connection, and passes repeat until cancel() sets
				// the flag.
				if (!m_listenSocket.isClosed()) {
					acceptConnection();
				}
			}
		}

		private void acceptConnection() {
			if (DEBUG)
				MCSLogger.log(MCSLogger.eDebug, TAG, "AcceptThread BEGIN");

			try {
				// This is a blocking call and will only return on a
				// successful connection or an exception
				Socket socket = m_listenSocket.accept();
				// Runs on this accept thread and takes the outer instance's lock before replacing
				// the data layer.
				onConnectionEstablished(socket);
			} catch (IOException e) {
				// A close from cancel() also ends up here, since SocketException is an
				// IOException, and the loop then ends on the flag.
				MCSLogger.log(TAG, "AcceptThread: accept() failed", e);
			}

			if (DEBUG)
				MCSLogger.log(MCSLogger.eDebug, TAG, "AcceptThread END");
		}

		/**
		 * Shares its lock with prepareSocket, so either this closes an open socket or
		 * prepareSocket sees the flag and opens none.
		 */
		public synchronized void cancel() {
			m_canceled = true;
			MCSLogger.log(MCSLogger.eDebug, TAG, "cancel " + this);
			try {
				if (m_listenSocket != null) {
					m_listenSocket.close();
				}
			} catch (IOException e) {
				MCSLogger.log(TAG, "AcceptThread: close() on listening socket failed!", e);
			}
		}
	}

	private class ConnectThread extends Thread {
		private final String m_host;
		private final int m_port;
		private Socket m_clientSocket;
		private PeerDevice m_peerDevice;
		private boolean m_isConnected;

		public ConnectThread(String address, int port, PeerDevice peerDevice) {
			m_host = address;
			m_port = port;
			m_peerDevice = peerDevice;
			setName("ConnectThread");
		}

		public void run() {
			MCSLogger.log(MCSLogger.eDebug, TAG, "ConnectThread: BEGIN");

			// try to connect
			try {
				setState(STATE_CONNECTING);

				// Resolves the host and connects, blocking until it succeeds or throws an
				// IOException.
				m_clientSocket = new Socket(m_host, m_port);

				onConnectionEstablished(m_clientSocket);

				// Set only after the connection has been handed to the data layer; connectDevice
				// reads it once this thread has ended.
				m_isConnected = true;
			} catch (IOException e) {
				MCSLogger.log(TAG, "ConnectThread: Failed to connect!", e);
				m_isConnected = false;

				onConnectionFailed(m_peerDevice);
			}

			MCSLogger.log(MCSLogger.eDebug, TAG, "ConnectThread: END");
		}

		/**
		 * @return the isConnected
		 */
		public boolean isConnected() {
			return m_isConnected;
		}
	}

	public int getState() {
		return m_state;
	}

	public String getDeviceName() {
		return m_deviceName;
	}

	public void setDeviceName(String m_deviceName) {
		this.m_deviceName = m_deviceName;
	}

	public String getListeningString() {
		return m_listeningString;
	}

	@Override
	public String getConnectionMethodID() {
		return ID;
	}

	@Override
	protected String getSystemName() {
		return SYSTEM_NAME;
	}

	@Override
	protected boolean stopScan() {
		// nothing to do - return success
		return true;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	/**
	 * Reports only the predefined devices, each marked favorite, and returns true even when no
	 * notification is given.
	 */
	@Override
	public boolean scanDevices(IDeviceScanningNotification notification,
			boolean discoverAll) {

		if (notification != null) {
			notification.onDeviceScanningBegin(getConnectionMethodID());

			// just report each of the pre-defined devices as found and on line
			for (PeerDevice peerDevice : getPredefinedDevices()) {
				peerDevice.setFavorite(true);
				notification.onDeviceFound(peerDevice);
			}

			// report scanning ended
			notification.onDeviceScanningEnd(getConnectionMethodID());
		}
		return true;
	}

	@Override
	public boolean connectDevice(PeerDevice peerDevice) {
		// A non-zero compareTo means the device belongs to another connection method.
		if (peerDevice
				.getConnectionMethodID()
				.compareTo(getConnectionMethodID()) != 0)
			return false;

		String host = peerDevice.getAddress();
		// The settings field gives the port unless the address carries its own.
		String portStr = peerDevice.getSettings();

		if (host == null || host.isEmpty()) {
			return false;
		}

		// trying to extract a port to connect to from the host string
		// (i.e. host:port format - if port is not in the host than use
		// the settings field)
		if (host.contains(":")) {
			portStr = host.substring(host.indexOf(":") + 1);
			host = host.substring(0, host.indexOf(":"));
		}

		try {
			// just in case, validate the host
			String[] octets = host.split("\\.");

			if (octets != null && octets.length != 4)
				return false;

			for (String part : octets) {
				int num = Integer.parseInt(part);

				if (num < 0 || num > 255)
					return false;
			}

			// split drops trailing empty strings, so "1.2.3.4." still yields four parts; this
			// check rejects it.
			if (host.endsWith("."))
				return false;

			// With no colon in the address and null settings, the port string becomes "0".
			if (portStr == null)
				portStr = "0";

			int port = Integer.valueOf(portStr);

			ConnectThread connThread = new ConnectThread(host, port,
					peerDevice);
			connThread.start();

			// wait for the connection thread to end
			while (connThread.isAlive()) {
				// TODO: maybe we should define a connection
				// timeout period after which the operation is
				// considered to have failed?
			}

			// Check if the connection was successful
			return connThread.isConnected();
		} catch (NumberFormatException nfex) {
			return false;
		}
	}

	@Override
	protected boolean disconnectDevice(PeerDevice peerDevice) {
		return removeConnection(peerDevice);
	}

	@Override
	protected boolean authorizeDevice(PeerDevice peerDevice, String authData) {
		// Authorizes any device tagged with this method's ID, without looking at authData.
		return peerDevice.getConnectionMethodID().equals(getConnectionMethodID());
	}

	@Override
	protected boolean deauthorizeDevice(PeerDevice peerDevice) {
		return peerDevice.getConnectionMethodID().equals(getConnectionMethodID());
	}

	@Override
	public PeerDevice getDeviceForAddress(IMCSConnectionAddress address) {
		if(address == null || !(address instanceof TCPIPAddress)) {
			MCSLogger.log(TAG, "getDeviceForAddress: invalid address: " + address);
			return null;
		}

		TCPIPAddress tcpipAddress = (TCPIPAddress) address;
		InetAddress inetAddress = tcpipAddress.getAddress();
		int port = tcpipAddress.getPort();

		// Builds the same "ip:port" form that accepted sockets and connectDevice use.
		String addressStr = inetAddress.getHostAddress() + ":" + port;
		return new PeerDevice("", getSystemName(),
				addressStr);
	}
}
