package com.solrelio.weblink.sdk;

import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.IWebLinkConnection;
import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.ICommandHandler;
import com.solrelio.weblink.core.commandhandling.RawCommandData;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One session with a head unit over a data layer: reads the byte stream, cuts it into commands
 * (id, length, payload; see RawCommandData) and dispatches them. The display size (session
 * handshake), the features and the identity go to WEBLINK; every other command goes to the handler
 * registered for its id. The session ends when its layer closes or on end(), which closes the layer.
 */
class WLSession implements IWebLinkConnection, IMCSDataLayer.IDataNotification,
        IMCSDataLayer.IConnectionClosedNotification {

    private static final String TAG = "WLSession";
    /** A longer payload is taken as a broken stream. */
    private static final int MAX_PAYLOAD_SIZE = 16 * 1024 * 1024;

    private final WEBLINK m_weblink;
    private final IMCSDataLayer m_dataLayer;
    private final Map<Short, ICommandHandler> m_handlers = new ConcurrentHashMap<>();
    private final AtomicBoolean m_ended = new AtomicBoolean(false);
    private final Object m_writeLock = new Object();

    /** Received bytes not yet cut into commands; guarded by this. */
    private final byte[] m_readBuffer = new byte[16384];
    private byte[] m_buffer = new byte[16384];
    private int m_bufferSize = 0;

    WLSession(WEBLINK weblink, IMCSDataLayer dataLayer) {
        m_weblink = weblink;
        m_dataLayer = dataLayer;
    }

    void start() {
        m_dataLayer.registerCloseNotification(this);
        m_dataLayer.registerDataNotification(this);
        // The layer may have closed, or received data, before the notifications were registered.
        if (!m_dataLayer.isReady()) {
            end();
        } else {
            onDataAvailable(m_dataLayer);
        }
    }

    void end() {
        if (m_ended.getAndSet(true)) {
            return;
        }
        MCSLogger.log(MCSLogger.eInfo, TAG, "session ended");
        m_dataLayer.unregisterCloseNotification(this);
        m_dataLayer.closeConnection();
        m_weblink.onSessionEnded(this);
    }

    @Override
    public void registerHandler(short commandID, ICommandHandler handler) {
        m_handlers.put(commandID, handler);
    }

    @Override
    public boolean sendCommand(Command command) {
        if (m_ended.get() || command == null || !command.isValid()) {
            return false;
        }
        byte[] bytes = command.getRawCommandData().toBytes();
        // One command's bytes must not interleave with another's.
        synchronized (m_writeLock) {
            m_dataLayer.writeData(bytes, bytes.length);
        }
        // A failed write closes the layer.
        return m_dataLayer.isReady();
    }

    @Override
    public synchronized void onDataAvailable(IMCSDataLayer dataLayer) {
        while (!m_ended.get()) {
            int count = dataLayer.readData(m_readBuffer, m_readBuffer.length);
            if (count <= 0) {
                break;
            }
            if (m_buffer.length - m_bufferSize < count) {
                m_buffer = Arrays.copyOf(m_buffer, Math.max(m_buffer.length * 2, m_bufferSize + count));
            }
            System.arraycopy(m_readBuffer, 0, m_buffer, m_bufferSize, count);
            m_bufferSize += count;
            dispatchCommands();
        }
    }

    @Override
    public void onConnectionClosed(IMCSDataLayer dataLayer) {
        end();
    }

    private void dispatchCommands() {
        int offset = 0;
        while (m_bufferSize - offset >= RawCommandData.HEADER_SIZE && !m_ended.get()) {
            ByteBuffer header = ByteBuffer.wrap(m_buffer, offset, RawCommandData.HEADER_SIZE);
            int commandID = header.getShort() & 0xFFFF;
            int length = header.getInt();
            if (length < 0 || length > MAX_PAYLOAD_SIZE) {
                MCSLogger.log(MCSLogger.eError, TAG, "bad length %d for command %d, closing", length, commandID);
                end();
                return;
            }
            if (m_bufferSize - offset - RawCommandData.HEADER_SIZE < length) {
                break;
            }
            int start = offset + RawCommandData.HEADER_SIZE;
            byte[] payload = Arrays.copyOfRange(m_buffer, start, start + length);
            offset = start + length;
            dispatchCommand(new RawCommandData(commandID, payload));
        }
        System.arraycopy(m_buffer, offset, m_buffer, 0, m_bufferSize - offset);
        m_bufferSize -= offset;
    }

    private void dispatchCommand(RawCommandData rawData) {
        int commandID = rawData.getCommandID();
        switch (commandID) {
            case WLTypes.SESSION_HANDSHAKE_ID:
                m_weblink.onClientDisplaySize(this, rawData.getPayload());
                break;
            case WLTypes.CLIENT_FEATURES_COMMAND:
                m_weblink.onClientFeatures(this, rawData.getPayload());
                break;
            case WLTypes.IDENTITY_COMMAND_ID:
                m_weblink.onClientIdentity(this, rawData.getPayload());
                break;
            default:
                ICommandHandler handler = m_handlers.get((short) commandID);
                if (handler == null) {
                    MCSLogger.log(MCSLogger.eDebug, TAG, "no handler for command %d", commandID);
                } else {
                    handler.handleCommand(new Command(rawData));
                }
                break;
        }
    }
}
