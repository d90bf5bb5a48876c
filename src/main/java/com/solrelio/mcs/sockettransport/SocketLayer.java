/*
 * Attaching a socket starts a daemon read thread that fills one buffer, tells the readers, and
 * waits until readData has drained it before reading again, so the socket is read only as fast as
 * data is consumed. A failed read or write, the end of the stream and an explicit close all end in
 * closeConnection, where only the first call acts.
 */
package com.solrelio.mcs.sockettransport;

import com.solrelio.mcs.common.MCSDataLayerBase;
import com.solrelio.mcs.logger.MCSLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * A data layer over a connected java.net.Socket. A read thread fills a buffer and tells the
 * readers; the end of the stream or an error closes the layer, and the close listeners hear of it
 * once.
 */
public class SocketLayer extends MCSDataLayerBase {

    private static final String TAG = "SocketLayer";
    private static final int BUFFER_SIZE = 16384;

    private Socket m_socket;
    private final byte[] m_readBuffer = new byte[BUFFER_SIZE];
    private int m_bytesAvailable = 0;
    private boolean m_closed = false;

    public synchronized void attachSocket(Socket socket) {
        m_socket = socket;
        m_closed = false;
        Thread readThread = new Thread(() -> readLoop(socket), "SocketLayer-read");
        readThread.setDaemon(true);
        readThread.start();
    }

    private void readLoop(Socket socket) {
        byte[] chunk = new byte[BUFFER_SIZE];
        try {
            InputStream in = socket.getInputStream();
            while (true) {
                synchronized (this) {
                    // The buffer is refilled only once the readers have taken all of it.
                    while (m_bytesAvailable > 0 && !m_closed) {
                        wait();
                    }
                    if (m_closed) {
                        return;
                    }
                }
                // The read happens outside the monitor; when closeConnection closes the socket, a
                // blocked read throws, which ends the loop.
                int count = in.read(chunk);
                if (count < 0) {
                    break;
                }
                synchronized (this) {
                    // The buffer is empty here and count is at most BUFFER_SIZE, so the chunk fits
                    // from index 0.
                    System.arraycopy(chunk, 0, m_readBuffer, 0, count);
                    m_bytesAvailable = count;
                }
                notifyForData();
            }
        } catch (IOException | InterruptedException e) {
            MCSLogger.log(MCSLogger.eDebug, TAG, "read ended: %s", e.toString());
        }
        closeConnection();
    }

    @Override
    public synchronized boolean isReady() {
        return m_socket != null && !m_closed;
    }

    @Override
    public int readData(byte[] outBuffer, int maxBytesToRead) {
        int bytesRead;
        synchronized (this) {
            // With 100 bytes waiting and maxBytesToRead 30, 30 are copied out, the other 70 shift
            // to the front and 70 remain; the read thread keeps waiting until this count reaches
            // 0.
            bytesRead = Math.min(m_bytesAvailable, maxBytesToRead);
            if (bytesRead <= 0) {
                return 0;
            }
            System.arraycopy(m_readBuffer, 0, outBuffer, 0, bytesRead);
            System.arraycopy(m_readBuffer, bytesRead, m_readBuffer, 0, m_bytesAvailable - bytesRead);
            m_bytesAvailable -= bytesRead;
            notifyAll();
        }
        getDataStats().onDataReceived(bytesRead);
        return bytesRead;
    }

    @Override
    protected void writeDataInternal(byte[] data, int count) {
        Socket socket;
        synchronized (this) {
            // The socket is taken under the monitor but written outside it, so a slow write does
            // not hold up readData or closeConnection.
            socket = m_closed ? null : m_socket;
        }
        if (socket == null) {
            return;
        }
        try {
            socket.getOutputStream().write(data, 0, count);
            socket.getOutputStream().flush();
            getDataStats().onDataSent(count);
        } catch (IOException e) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "write failed: %s", e.toString());
            closeConnection();
        }
    }

    @Override
    public void closeConnection() {
        Socket socket;
        synchronized (this) {
            // A second close, or one before any socket is attached, returns here, so close
            // listeners are told once.
            if (m_closed || m_socket == null) {
                return;
            }
            m_closed = true;
            socket = m_socket;
            // Wakes a read thread that is waiting for the buffer to drain, so it sees the flag and
            // returns.
            notifyAll();
        }
        try {
            socket.close();
        } catch (IOException e) {
            MCSLogger.log(MCSLogger.eDebug, TAG, "close: %s", e.toString());
        }
        notifyForConnectionClosed();
    }
}
