/*
 * Runs a USB accessory link over bulk transfers. connect opens the device, claims interface 0,
 * picks its first bulk IN and OUT endpoints and starts a read thread. That thread fills a shared
 * buffer that readData drains. Writes go out in chunks on the caller's thread and retry on errors.
 * Connection fields, the shared buffer and the error counter are guarded by the AOALayer instance
 * monitor, while blocking USB calls run outside it on local copies. Any failure ends in
 * closeConnection, which stops the reader, releases the device and posts one delayed closed
 * notification to the main thread.
 */
package com.solrelio.mcs.usbhost.android;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.solrelio.mcs.common.IMCSDataStats;
import com.solrelio.mcs.common.MCSDataLayerBase;
import com.solrelio.mcs.datalayerext.IUSBControl;
import com.solrelio.mcs.logger.MCSLogger;

import java.io.IOException;
import java.util.Locale;

public class AOALayer extends MCSDataLayerBase implements IUSBControl 
{
	/** Logging tag */
	private static final String TAG = "UsbLayer";
	
	/** Maximum size of a single write chunk on Android versions before P. */
	private static final int MAX_AOA_CHUNK_SIZE = 16384;
	/**
	 * Sizes both the thread's staging buffer and the shared read buffer, so one bulk read into an
	 * empty shared buffer always fits.
	 */
	private static final int READ_BUFFER_SIZE = 16 * 1024;

	/**
	 * Both timeouts are milliseconds passed to bulkTransfer; a timed-out read appends nothing and
	 * the loop re-checks its stop flag, so a stop request is seen within about READ_TIMEOUT_MS.
	 */
	private static final int WRITE_TIMEOUT = 500;
	private static final int READ_TIMEOUT_MS = 500;

	/** Constant which defines the Android P API level */
	private static final int ANDROID_P = 28;
	
	private static final boolean DEBUG = false;

	// ==========================================================================
	/** Private helper class, running in a separate thread, reading incoming data */
	private class ReadThread extends Thread 
	{
		/**
		 * Volatile because closeConnection sets it from another thread while run polls it; run's
		 * finally also sets it, so isRunning turns false once the loop ends for any reason.
		 */
		private volatile boolean m_stopped = false;

		private byte[] m_buffer = new byte[READ_BUFFER_SIZE];

		ReadThread() {
			setName("UsbLayerReadThread");
		}

		/**
		 * The flag stops the loop at its next check even if the blocking transfer does not react
		 * to the interrupt.
		 */
		@Override
		public void interrupt() {
			m_stopped = true;
			super.interrupt();
		}
		
		/**
		 * Returns false as soon as a stop was requested, even while the thread is still alive;
		 * connect and writeDataInternal rely on this.
		 */
		public boolean isRunning() {
			return !m_stopped;
		}
		
		/**
		 * Reads data from the USB endpoints and notifies the MCS Kernel
		 */
		@Override
		public void run() 
		{			
			try 
			{
				MCSLogger.log(TAG, "UsbLayerReadThread START");
				while (!isInterrupted() && !m_stopped) 
				{
					final int maxBytesToRead;
					final int bytesAvailableBeforeRead;
					final UsbDeviceConnection connection;
					final UsbEndpoint readEndpoint;

					// Copies the shared state under the lock so the transfer below, which may
					// block up to READ_TIMEOUT_MS, does not hold the monitor against readData or
					// writers.
					synchronized (AOALayer.this) 
					{
						maxBytesToRead = m_readBuffer.length - m_bytesAvailable;
						bytesAvailableBeforeRead = m_bytesAvailable;
						connection = m_connection;
						readEndpoint = m_readEndpoint;
					}

					// Read incoming data from the bulk endpoint
					// if there are no bytes currently available
					// for read.
					if (bytesAvailableBeforeRead == 0) 
					{
						// Only runs with an empty shared buffer, so the requested length is 16384.
						// If the connection was already cleared, the call throws and the catch
						// below ends the thread.
						int totalBytesRead = connection.bulkTransfer(
								readEndpoint,
								m_buffer,
								Math.min(maxBytesToRead, READ_BUFFER_SIZE),
								READ_TIMEOUT_MS);

						final int bytesAvailableAfterRead;

						synchronized (AOALayer.this) 
						{
							// Append the received data to the read buffer
							if (totalBytesRead > 0) 
							{
								System.arraycopy(m_buffer, 0, m_readBuffer, m_bytesAvailable, totalBytesRead);
								m_bytesAvailable += totalBytesRead;
							}

							bytesAvailableAfterRead = m_bytesAvailable;
						}

						if (bytesAvailableAfterRead > 0) 
						{
							notifyForData();
						}
					} 
					else 
					{
						// Our current buffer still has unread bytes and we should not read from current endpoint until the notification is handed over.
						MCSLogger.log(TAG, "ReadThread: trying to notify for bytesAvailable=" + bytesAvailableBeforeRead);

						// Holds off further bulk reads until readData has drained the buffer,
						// re-notifying every 10 ms; this keeps at most one transfer's worth of
						// data buffered.
						Thread.sleep(10);
						notifyForData();
					}
				}
			} 
			catch (Exception e) 
			{
				MCSLogger.log(MCSLogger.eError, TAG,
						"UsbLayerReadThread encountered exception "
								+ e.getMessage());
				// Any exception in the reader tears down the whole connection, which also triggers
				// the closed notification if this call did the closing.
				closeConnection();
			} 
			finally 
			{	
				m_stopped = true;
				MCSLogger.log(MCSLogger.eWarning, TAG, "UsbLayerReadThread finished");
			}
		}
	}

	/** Internal read thread object */
	private ReadThread m_readThread = null;

	/** Internal read buffer */
	private byte[] m_readBuffer = new byte[READ_BUFFER_SIZE];

	/** Keeps track of the bytes currently available */
	private int m_bytesAvailable = 0;

	/** Reference to the opened interface */
	private UsbInterface m_interface = null;

	// ---------------------------------------------------------------------------
	/** Connected device connection reference */
	private UsbDeviceConnection m_connection = null;

	/** Connected device connection's read endpoint reference */
	private UsbEndpoint m_readEndpoint = null;

	/** Connected device connection's write endpoint reference */
	private UsbEndpoint m_writeEndpoint = null;

	/**
	 * Counts consecutive failed bulk writes; a successful write or a close resets it, and 10 in a
	 * row abort the write.
	 */
	private long m_errorCounter = 0;

	/**
	 * Milliseconds the closed notification waits before it runs on the main thread.
	 */
	private static final long DELAY_BEFORE_NOTIFICATION_MS = 500;

	// ---------------------------------------------------------------------------
	public boolean connect(UsbAddress address) 
	{
		// A thread that has been asked to stop no longer counts as connected, so connect may start
		// a new session before the old thread has exited.
		synchronized (this) 
		{
			// If we are already connected, don't try to reconnect.
			if (m_readThread != null && m_readThread.isRunning()) 
			{
				MCSLogger.log(MCSLogger.eWarning, TAG, "Already connected!");
				return false;
			}
		}

		// Get the USB device and give up if it doesn't exist anymore
		UsbDevice device = address.getDevice();
		UsbManager manager = address.getManager();

		// The device may have been detached since the address was created; opening a stale device
		// is avoided here.
		if (!manager.getDeviceList().containsValue(device)) 
		{
			MCSLogger.log(MCSLogger.eError, TAG, "connect: AOA device no longer exists");
			return false;
		}

		MCSLogger.log(MCSLogger.eDebug, TAG, String.format(Locale.US,
				"connect: Opening AOA device %d [VendorID=%04X,ProductID=%04X]",
				device.getDeviceId(), 
				device.getVendorId(),
				device.getProductId()));
		UsbInterface iface = device.getInterface(0);

		// Try to open a connection
		UsbDeviceConnection connection = manager.openDevice(device);
		if (connection != null) 
		{
			// The true argument forces the kernel driver off the interface if one is bound.
			if (connection.claimInterface(iface, true)) 
			{
				MCSLogger.log(MCSLogger.eDebug, TAG, "connect: AOA interface 0 claimed");
			} 
			else 
			{
				MCSLogger.log(MCSLogger.eError, TAG, "connect: AOA interface 0 not claimed");
				connection.close();
				// Also tears down any connection still stored from an earlier session; if none is
				// stored it only logs and returns false.
				closeConnectionInternal();
				return false;
			}
		} 
		else 
		{
			MCSLogger.log(MCSLogger.eError, TAG, "connect: AOA open device failed");
			closeConnectionInternal();
			return false;
		}

		synchronized (this) 
		{
			m_connection = connection;
			// Endpoints are chosen as the first bulk IN and first bulk OUT of interface 0.
			m_readEndpoint = getBulkReadEndpoint(iface);
			m_writeEndpoint = getBulkWriteEndpoint(iface);
			m_interface = iface;

			// Start the read thread
			m_readThread = new ReadThread();
			m_readThread.start();
		}

		return true;
	}
	
	@Override
	public boolean isReady() 
	{
		synchronized (this) 
		{
			// Ready means a connection is stored; it does not check whether the read thread is
			// still running.
			return m_connection != null;
		}
	}

	@Override
	public int readData(byte[] outBuffer, int maxBytesToRead) 
	{
		int bytesRead = 0;

		IMCSDataStats stats = getDataStats();
		try 
		{
			synchronized (this) 
			{
				// Copies from the front of the buffer and shifts the rest down so unread data
				// always starts at index 0. Example: 100 bytes available and maxBytesToRead 40
				// copies 40, moves 60 to the front and leaves m_bytesAvailable at 60. outBuffer
				// must hold maxBytesToRead bytes.
				if (m_readBuffer != null && m_bytesAvailable > 0 && maxBytesToRead > 0)
				{
					bytesRead = Math.min(m_bytesAvailable, maxBytesToRead);

					System.arraycopy(m_readBuffer, 0, outBuffer, 0, bytesRead);

					if (m_bytesAvailable > bytesRead)
						System.arraycopy(m_readBuffer, bytesRead, m_readBuffer,
								0, m_bytesAvailable - bytesRead);

					m_bytesAvailable -= bytesRead;
				}
			}

			// Statistics are reported outside the lock, once per successful read.
			if (stats != null && bytesRead > 0)
				stats.onDataReceived(bytesRead);
		} 
		catch (Exception e) 
		{
			MCSLogger.log(MCSLogger.eError, TAG, "readData: Encountered an exception!", e);
			closeConnection();
		}

		return bytesRead;
	}

	@Override
	protected void writeDataInternal(byte[] data, int count) 
	{
		IMCSDataStats stats = getDataStats();

		try 
		{
			int totalBytesWritten = 0;

			while (totalBytesWritten < count && isReady()) 
			{
				// Before API 28 each transfer is capped at 16384 bytes; from P on the whole
				// remainder is sent at once. Example: count 40000 before P is written as 16384,
				// 16384 and 7232.
				int bytesToWrite = Build.VERSION.SDK_INT < ANDROID_P ?
						Math.min(MAX_AOA_CHUNK_SIZE, count) : count;

				int bytesLeft = count - totalBytesWritten;
				bytesToWrite = Math.min(bytesToWrite, bytesLeft);

				UsbDeviceConnection connection;
				UsbEndpoint writeEndpoint;
				ReadThread readThread;
				
				synchronized (this) 
				{
					connection = m_connection;
					writeEndpoint = m_writeEndpoint;
					readThread = m_readThread;
				}
				
				// Checked on every chunk, so a close from another thread stops a long write
				// between chunks.
				if (connection == null || connection.getFileDescriptor() == -1 || readThread == null || !readThread.isRunning())
				{
					MCSLogger.log(MCSLogger.ELogType.eInfo, TAG, "writeDataInternal: Connection is closed, terminating ....");
					throw new IOException("Connection is closed.");
				}

				int bytesWritten = 0;
				// From API 18 bulkTransfer takes an offset, so the chunk is sent straight from
				// data without a copy.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) 
				{
					bytesWritten = connection.bulkTransfer(
							writeEndpoint,
							data,
							totalBytesWritten,
							bytesToWrite,
							WRITE_TIMEOUT);
				} 
				else // bulkTransfer has no offset parameter before API 18, so copy the chunk into a separate buffer
				{
					byte[] sendBuffer = new byte[bytesToWrite];
					System.arraycopy(data, totalBytesWritten, sendBuffer, 0, bytesToWrite);
					bytesWritten = connection.bulkTransfer(
							writeEndpoint,	
							sendBuffer,
							bytesToWrite,
							WRITE_TIMEOUT);
				}

				// A partial write advances the offset. A result of zero neither advances nor
				// counts as an error, so the loop just tries again.
				if (bytesWritten > 0) 
				{

					synchronized (this) 
					{
						m_errorCounter = 0;
					}

					totalBytesWritten += bytesWritten;
					if (stats != null) 
					{
						stats.onDataSent(bytesWritten);
					}

				} 
				else if (bytesWritten < 0)
				{
					final ReadThread readThreadRef;
					synchronized (this) 
					{
						readThreadRef = m_readThread;
						m_errorCounter++;
					}

					MCSLogger.log(MCSLogger.eWarning, TAG, "writeDataInternal(" + count + ") error! count=" + m_errorCounter);
					MCSLogger.log(MCSLogger.eError, TAG, String.format(Locale.US, "writeDataInternal: fd=%d readThreadAlive=%s",
							connection.getFileDescriptor(),
							readThreadRef != null && readThreadRef.isAlive() ? "true" : "false"));
					// If too many errors occur in a row or the read thread or connection aren't valid anymore, close the connection.
					if (m_errorCounter >= 10 || connection.getFileDescriptor() == -1 || readThreadRef == null || !readThreadRef.isRunning())
					{
						MCSLogger.log(MCSLogger.ELogType.eInfo, TAG, "writeDataInternal: Connection is closed, terminating ....");
						throw new IOException("File descriptor is closed.");
					}

					// Sleep for 50 ms before retrying
					Thread.sleep(50);
				}
			}
		} 
		catch (Exception e) 
		{
			// Covers the thrown IOException and an interrupted sleep; the caller gets no error
			// back, only the closed notification that closeConnection may post.
			MCSLogger.log(MCSLogger.eError, TAG, "writeDataInternal caught exception, closing connection ...", e);
			closeConnection();
		}
	}

	@Override
	public void closeConnection() 
	{
		MCSLogger.log(MCSLogger.eDebug, TAG, "closeConnection: closing UsbLayer");

		boolean closed = false;

		synchronized (this) 
		{
			// Signal the thread to stop running
			if (m_readThread != null && m_readThread.isAlive()) 
			{
				MCSLogger.log(MCSLogger.eDebug, TAG, 
						"closeConnection: UsbLayerReadThread is still alive!");

				m_readThread.interrupt();
				m_readThread = null;
			} 
		}

		MCSLogger.log(MCSLogger.eDebug, TAG, 
				"closeConnection: UsbLayerReadThread already dead!");

		// Close the connection without waiting for the read thread to exit
		closed = closeConnectionInternal();

		// Report a dropped connection if necessary
		if (closed) 
		{
			notifyForConnectionClosedInternal();
		}
	}
	
	@Override
	public boolean sendControlTransfer(int requestType, int request, int value,	byte[] buffer, int length, int timeout) 
	{
		if (isReady()) 
		{
			UsbDeviceConnection connection;
			synchronized (this) 
			{
				connection = m_connection;
			}

			if (connection != null) 
			{
				// Index is always 0, and the call succeeds only if exactly length bytes were
				// transferred.
				int sent = connection.controlTransfer(requestType, request, value, 0, buffer, length, timeout);
				return sent == length;
			}
		}

		return false;
	}

	@Override
	public boolean sendControlTransfer(int requestType, int request,
			int value, int index, int timeout) 
	{
		if (isReady()) 
		{
			UsbDeviceConnection connection;
			synchronized (this) 
			{
				connection = m_connection;
			}

			if (connection != null) 
			{
				// No data stage; any non-negative result counts as success.
				int res = connection.controlTransfer(requestType, request, value, index, null, 0, timeout);
				return res >= 0;
			}
		}

		return false;
	}

	// ---------------------------------------------------------------------------
	private boolean closeConnectionInternal() 
	{
		MCSLogger.log(MCSLogger.eWarning, TAG, "closeConnectionInternal: ENTER!");

		UsbDeviceConnection connection;
		UsbInterface iface;

		// Taking and clearing the fields in one locked step means only one concurrent caller gets
		// the connection to close.
		synchronized (this) 
		{
			connection = m_connection;
			iface = m_interface;

			m_connection = null;
			m_interface = null;
		}

		if (connection != null) 
		{
			try 
			{
				// Release the interface
				connection.releaseInterface(iface);
			} 
			catch (Exception e) 
			{
				MCSLogger.log(MCSLogger.eWarning, TAG, "Failed to release interface!", e);
			}
			try 
			{
				// Close the connection
				connection.close();
			} 
			catch (Exception e) 
			{
				MCSLogger.log(MCSLogger.eError, TAG, "Failed to close the connection!", e);
			}

			// Any unread buffered data is discarded along with the endpoints.
			synchronized (this) 
			{
				m_readEndpoint = null;
				m_writeEndpoint = null;
				m_bytesAvailable = 0;
				m_errorCounter = 0;
			}
			MCSLogger.log(MCSLogger.eWarning, TAG, "closeConnectionInternal: Closed!");

			return true;
		} 
		else 
		{
			MCSLogger.log(MCSLogger.eWarning, TAG, "closeConnectionInternal: Already closed!");
			return false;
		}
	}

	// ---------------------------------------------------------------------------
	private UsbEndpoint getBulkReadEndpoint(UsbInterface iface) 
	{
		int count = iface.getEndpointCount();

		// Search for the first bulk in endpoint
		for (int i = 0; i < count; i++) 
		{
			UsbEndpoint ep = iface.getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
					&& ep.getDirection() == UsbConstants.USB_DIR_IN) 
			{
				return ep;
			}
		}

		return null;
	}

	// ---------------------------------------------------------------------------
	private UsbEndpoint getBulkWriteEndpoint(UsbInterface iface) 
	{
		int count = iface.getEndpointCount();

		// Search for the first bulk out endpoint
		for (int i = 0; i < count; i++) 
		{
			UsbEndpoint ep = iface.getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
					&& ep.getDirection() == UsbConstants.USB_DIR_OUT) 
			{
				return ep;
			}
		}

		return null;
	}

	// ---------------------------------------------------------------------------
	private void notifyForConnectionClosedInternal() 
	{
		// Use a Handler to post this runnable to the main thread
		Handler handler = new Handler(Looper.getMainLooper());
		// Delivers the callback on the main thread after DELAY_BEFORE_NOTIFICATION_MS, never on
		// the reader or writer thread that detected the failure.
		handler.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				notifyForConnectionClosed();
			}
		}, DELAY_BEFORE_NOTIFICATION_MS);
	}
}
