package com.solrelio.mcs.connectionmethods;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.mcs.connectionmanager.PeerDevice;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.sockettransport.SocketLayer;
import com.solrelio.mcs.tcpip.TCPIPAddress;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class exposes Socket connectivity as a connection method. Listens for
 * incoming connections. Data is transferred over MCS socket layer.
 */
public class ServerSocketConnectionMethod extends ConnectionMethod {
	// ----------------------------------------------------------------
	// Definitions
	// ----------------------------------------------------------------
	/**
	 * Instance of this class listens for incoming socket connections as they
	 * happen.
	 */
	private class AcceptThread extends Thread {
		private ServerSocket m_listenSocket = null;
		private boolean m_canceled = false;

		public AcceptThread() {
			setName("Socket AcceptThread");
		}

		/**
		 * Binds on every local interface, so the host part of m_listeningString is the wildcard
		 * address followed by the port. On failure m_listenSocket is reset to null and run()
		 * returns without looping. After cancel() no socket is opened.
		 */
		private synchronized boolean prepareSocket() {
			MCSLogger.log(TAG, "prepareSocket(): ");
			if (m_canceled)
				return false;
			try {
				m_listenSocket = new ServerSocket(m_listenPort);
				m_listeningString = m_listenSocket.getInetAddress()
						.getHostAddress()
						+ ":"
						+ Integer.toString(m_listenPort);
				MCSLogger.log(MCSLogger.eDebug, TAG, "Listening as "
						+ m_listeningString);
				return true;
			} catch (IOException e) {
				MCSLogger.log(MCSLogger.eError, TAG, "listen() failed", e);
				m_listenSocket = null;
				return false;
			}
		}

		@Override
		public void run() {
			MCSLogger.log(TAG, "run(): ");

			// stop if the listening socket could not be created
			if (!prepareSocket())
				return;

			// Repeats until cancel() sets m_canceled. cancel() also closes the socket, which makes
			// the blocked accept() throw, so the loop gets back here and sees the flag.
			while (!m_canceled) {
				if (!m_listenSocket.isClosed()) {
					acceptConnection();
				}
			}
		}

		private void acceptConnection() {
			MCSLogger.log(TAG, "acceptConnection(): ");
			MCSLogger.log(MCSLogger.eDebug, TAG, "AcceptThread BEGIN");
			// this is a blocking call and will only return on a
			// successful connection or an exception
			try {
				Socket socket = m_listenSocket.accept();
				String host = socket.getInetAddress().getHostAddress();
				int port = socket.getPort();
				// Each accepted socket is keyed by a PeerDevice whose address is "host:port" of
				// the remote end. connectDevice later looks the socket up by comparing against
				// that key with equals.
				if (!m_socketMap.containsValue(socket)) {
					m_socketMap.put(
							getPeerDevice(host + ":"
									+ port), socket);
				}
				// The reported device is built from the same "host:port" string as the map key, so
				// connectDevice can be called with it.
				if (m_notification != null) {
					m_notification.onDeviceFound(getPeerDevice(host
							+ ":" + port));
				}

			} catch (IOException e) {
				MCSLogger.log(TAG, "AcceptThread: accept() failed", e);
			}
			MCSLogger.log(MCSLogger.eDebug, TAG, "AcceptThread END");
		}

		public synchronized void cancel() {
			MCSLogger.log(TAG, "cancel(): ");
			// The flag is set before the socket is closed, so the accept() that fails on close is
			// not followed by another accept.
			m_canceled = true;
			MCSLogger.log(MCSLogger.eDebug, TAG, "cancel " + this);
			try {
				if (m_listenSocket != null)
					m_listenSocket.close();
			} catch (IOException e) {
				MCSLogger.log(TAG,
						"AcceptThread: close() on listening socket failed!", e);
			}
		}
	}

	// ----------------------------------------------------------------
	// Public constants
	// ----------------------------------------------------------------
	public static final String ID = "ServerSocket";

	// ----------------------------------------------------------------
	// Private constants
	// ----------------------------------------------------------------
	private static final String SYSTEM_NAME = "ServerSocket";
	private static final String TAG = "ServerSocketConnectionMethod";
	private static final boolean DEBUG = true;

	// ----------------------------------------------------------------
	// Private data members
	// ----------------------------------------------------------------
	SocketLayer m_dataLayer;
	IDeviceScanningNotification m_notification;
	private AcceptThread m_acceptThread;
	private boolean m_isRunning;
	private final int DEFAULT_SLEEP_INTERVAL = 1000;

	/**
	 * Map that stores the accepted sockets per peer device.
	 */
	private Map<PeerDevice, Socket> m_socketMap = new ConcurrentHashMap<PeerDevice, Socket>();

	private String m_listeningString = "";

	/**
	 * The name given to the discovered peer devices.
	 */
	private String m_deviceName = "Network";

	private Thread m_broadcastThread;

	protected int m_listenPort;
	private final String m_serverName;
	private final boolean m_isBroadcastingEnabled;
	private final InetAddress m_broadcastAddress;
	private final int m_broadcastPort;

	/**
	 * Constructor.
	 * 
	 * @param listenPort
	 *            The port for listening incoming connections
	 * @param serverName
	 *            The name of the server (when broadcasting)
	 * @param broadcastAddress
	 *            The address on which the broadcasting should be done. If null,
	 *            then the address 255.255.255.255 is used.
	 * @param broadcastPort
	 *            The port on which the broadcasting is done
	 * @param isBroadcastingEnabled
	 *            Determines whether broadcasting is enabled
	 */
	public ServerSocketConnectionMethod(int listenPort, String serverName,
			InetAddress broadcastAddress, int broadcastPort,
			boolean isBroadcastingEnabled) {

		m_listenPort = listenPort;
		m_broadcastAddress = broadcastAddress;
		m_broadcastPort = broadcastPort;
		m_serverName = serverName;
		m_isBroadcastingEnabled = isBroadcastingEnabled;
	}

	@Override
	public synchronized boolean start() {
		MCSLogger.log(MCSLogger.eDebug, TAG, "START");
		return true;
	}

	/**
	 * Creates data layer with a connected socket
	 * 
	 * @param socket
	 */
	private synchronized void onConnectionEstablished(Socket socket) {
		MCSLogger.log(MCSLogger.eDebug, TAG,
				"Established connection with "
						+ socket.getRemoteSocketAddress().toString());

		SocketLayer dataLayer = new SocketLayer();
		dataLayer.attachSocket(socket);
		dataLayer.registerCloseNotification(this);

		// close the previous connection, if any
		if (m_dataLayer != null) {
			m_dataLayer.closeConnection();

		}
		m_dataLayer = dataLayer;

		String addressString = socket.getInetAddress().getHostAddress()
				+ ":" + socket.getPort();

		PeerDevice device = getPeerDevice(addressString);

		// propagate the connection event
		addConnection(device, dataLayer);
	}

	@Override
	public synchronized void stop() {
		MCSLogger.log(MCSLogger.eDebug, TAG, "stop");
		m_isRunning = false;
		if (m_dataLayer != null) {
			m_dataLayer.closeConnection();
			m_dataLayer = null;
		}
		if (m_acceptThread != null) {
			m_acceptThread.cancel();
			m_acceptThread = null;
		}
		stopNetworkBroadcasting();
	}

	private void onConnectionFailed(PeerDevice device) {
		super.onConnectFailed(device);
	}

	private PeerDevice getPeerDevice(String address) {
		PeerDevice peerDevice = new PeerDevice();
		peerDevice.setName(getDeviceName());
		peerDevice.setAddress(address);
		peerDevice.setFavorite(false);
		peerDevice.setAuthorized(true);
		peerDevice.setSettings("");
		peerDevice.setConnMethodID(getConnectionMethodID());
		return peerDevice;

	}

	/*************************************************************************
	 * Connection method overrides
	 *************************************************************************/

	@Override
	public boolean scanDevices(IDeviceScanningNotification notification,
			boolean refresh) {
		MCSLogger.log(TAG, "scanDevices(): ");
		// With a null notification nothing is started, yet the call still returns true. The accept
		// thread is created only once per start/stop cycle, or again if it ended (its port was busy).
		if (notification != null) {
			synchronized (this) {
				m_notification = notification;
				if (m_acceptThread == null || !m_acceptThread.isAlive()) {
					m_acceptThread = new AcceptThread();
					m_acceptThread.start();
				}
				m_isRunning = true;
			}
			startNetworkBroadcasting();
			m_notification.onDeviceScanningBegin(getConnectionMethodID());
		}
		return true;
	}

	@Override
	protected boolean stopScan() {
		synchronized (this) {
			m_isRunning = false;
			if (m_dataLayer != null) {
				m_dataLayer.closeConnection();
				m_dataLayer = null;
			}
			// The data layer is closed first, then the accept thread is cancelled. After this,
			// scanDevices can start a fresh accept thread.
			if (m_acceptThread != null) {
				m_acceptThread.cancel();
				m_acceptThread = null;
			}
		}
		stopNetworkBroadcasting();
		m_notification.onDeviceScanningEnd(getConnectionMethodID());
		return true;
	}

	@Override
	public boolean connectDevice(PeerDevice device) {
		// A socket is found only if it was accepted and not yet cleared by disconnectDevice.
		// Whether or not one is found, the result is false, and a connection is reported only
		// through onConnectionEstablished.
		Socket socket = null;

		for (Map.Entry<PeerDevice, Socket> entry : m_socketMap.entrySet()) {
			if (entry.getKey().equals(device)) {
				socket = entry.getValue();
				break;
			}
		}

		if (socket != null) {
			onConnectionEstablished(socket);
		}
		return false;
	}

	@Override
	protected boolean disconnectDevice(PeerDevice device) {
		// Forgets this device's socket; the other accepted sockets stay for connectDevice.
		boolean disconnected = removeConnection(device);
		m_socketMap.remove(device);
		return disconnected;
	}

	@Override
	protected boolean authorizeDevice(PeerDevice device, String authData) {
		// this connection method doesn't support any type of authorization, so
		// return true for the devices of this connection method
		return device.getConnectionMethodID().equals(getConnectionMethodID());
	}

	@Override
	protected boolean deauthorizeDevice(PeerDevice device) {
		// this connection method doesn't support any type of authorization, so
		// return true for the devices of this connection method
		return device.getConnectionMethodID().equals(getConnectionMethodID());
	}

	@Override
	public PeerDevice getDeviceForAddress(IMCSConnectionAddress connAddress) {
		if (connAddress == null || !(connAddress instanceof TCPIPAddress)) {
			MCSLogger.log(TAG, "getDeviceForAddress: invalid address: "
					+ connAddress);
			return null;
		}

		TCPIPAddress tcpAdr = (TCPIPAddress) connAddress;
		InetAddress addr = tcpAdr.getAddress();
		int port = tcpAdr.getPort();
		// Uses the same "host:port" format as the addresses of accepted devices.
		String addrString = addr.getHostAddress()
				+ ":"
				+ port;
		return new PeerDevice("", getSystemName(), addrString);
	}

	public String getDeviceName() {
		return m_deviceName;
	}

	public String getListeningString() {
		return m_listeningString;
	}

	// ----------------------------------------------------------------
	// Private Methods
	// ----------------------------------------------------------------

	/**
	 * Creates a datagram packet that will be broadcasted over the network
	 * defined with the broadcast address. Throws an exception if the address if
	 * unknown.
	 * 
	 * @return A datagram packet ready to be broadcasted
	 */
	private DatagramPacket createBroadcastPacket() throws Exception {
		MCSLogger.log(TAG, "createBroadcastPacket(): ");
		// First, determine the broadcast address...
		// If no broadcast address was provided, then we will broadcast
		// to 255.255.255.255
		InetAddress adr = m_broadcastAddress;
		if (adr == null) {
			adr = InetAddress.getByName("255.255.255.255");
		}

		// We create the data to be sent,
		String dataStr = m_serverName + "," + m_listenPort;
		if (dataStr == null) {
			dataStr = "";
		}
		dataStr = dataStr.replace(':', ',');
		byte[] data = dataStr.getBytes();

		// Create the packet
		return new DatagramPacket(data, data.length, adr,
				m_broadcastPort);
	}

	private void startNetworkBroadcasting() {
		MCSLogger.log(TAG, "startNetworkBroadcasting(): ");

		// Broadcasting needs all three: it is enabled, a server name is set, and the port is
		// positive. Otherwise, or while a broadcast thread runs, no thread is created.
		if (m_isBroadcastingEnabled && m_serverName != null
				&& m_broadcastPort > 0 && m_broadcastThread == null) {

			m_broadcastThread = new Thread() {
				private volatile boolean m_isStopped = false;

				// Sets the flag as well as interrupting. This way the loop still stops if the
				// interrupt status is cleared before it is checked.
				@Override
				public void interrupt() {
					m_isStopped = true;
					super.interrupt();
				}

				@Override
				public void run() {
					MCSLogger.log(TAG, "startNetworkBroadcasting run(): ");

					// Store the socket, so it can be closed!
					DatagramSocket broadcastSock = null;
					String currDeviceName = null;
					DatagramPacket data = null;

					try {
						while (!isInterrupted() && !m_isStopped) {
							int delay = DEFAULT_SLEEP_INTERVAL;
							try {
								// A new socket bound to m_broadcastPort is opened and closed on
								// every pass, so the port is held only while sending.
								broadcastSock = new DatagramSocket(
										m_broadcastPort);
								broadcastSock.setBroadcast(true);
								// Recreate the packet if the server name
								// changed
								if (currDeviceName != m_serverName) {
									currDeviceName = m_serverName;
									data = createBroadcastPacket();
								}
								broadcastSock.send(data);
								broadcastSock.close();
								broadcastSock = null;
							} catch (SocketException ex) {
								if (broadcastSock != null) {
									broadcastSock.close();
									broadcastSock = null;
								}
								MCSLogger
										.log("ServerBroadcasting",
												ex.toString());
								// After a socket error, the next try comes after 250 ms instead of
								// the usual 1000 ms. Any other exception, including an interrupt
								// during sleep, ends the thread.
								delay = 250;
							}
							Thread.sleep(delay);
						}
					} catch (InterruptedException e) {
						// interrupted: stop broadcasting
					} catch (Exception e) {
						MCSLogger.log("ServerBroadcasting", e.toString());
					}

					// finally...
					if (broadcastSock != null) {
						broadcastSock.close();
					}
				}
			};

			m_broadcastThread.start();
		}
	}

	private void stopNetworkBroadcasting() {
		MCSLogger.log(TAG, "stopNetworkBroadcasting(): ");
		if (m_broadcastThread != null) {
			// The thread stops at its next check or during its sleep. It is not joined.
			m_broadcastThread.interrupt();
			m_broadcastThread = null;
		}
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
	public boolean isAvailable() {
		return true;
	}
}
