package com.solrelio.weblink.sdk;

import android.content.Context;

import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.IWebLinkConnection;
import com.solrelio.weblink.core.WLClientFeatures;
import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.ICommandHandler;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The link to the head unit: one session at a time over a connected data layer. The service starts
 * a session with startSession when the connection layer has connected a head unit; the session ends
 * when the layer closes or on endSession. While no session runs, sendCommand is false.
 * getInstanceInternal gives the same object; its session members are for the service only.
 */
public class WEBLINK {

    private static final String TAG = "WEBLINK";
    private static final WEBLINK ms_instance = new WEBLINK();

    private Context m_context;
    private IWebLinkSessionNotification m_notification;
    // Handlers that every session gets before it reads its first command.
    private final Map<Short, ICommandHandler> m_handlers = new ConcurrentHashMap<>();

    // The head unit of the current session; guarded by this.
    private WLSession m_session;
    private boolean m_clientConnected = false;
    private int m_clientWidth = 0;
    private int m_clientHeight = 0;
    private WLClientFeatures m_clientFeatures;
    private DeviceIdentity m_clientIdentity;

    public static WEBLINK getInstance() {
        return ms_instance;
    }

    public static WEBLINK getInstanceInternal() {
        return ms_instance;
    }

    public synchronized void init(Context applicationContext) {
        m_context = applicationContext.getApplicationContext();
    }

    public synchronized Context getContext() {
        return m_context;
    }

    /**
     * False when no head unit is connected or the command could not be written.
     */
    public boolean sendCommand(Command command) {
        WLSession session;
        synchronized (this) {
            session = m_session;
        }
        return session != null && session.sendCommand(command);
    }

    /**
     * The handler of this command id in every session from the next one on.
     */
    public void registerHandler(short commandID, ICommandHandler handler) {
        m_handlers.put(commandID, handler);
    }

    public synchronized void setNotification(IWebLinkSessionNotification notification) {
        m_notification = notification;
    }

    /**
     * Starts reading and dispatching the commands of the head unit on this layer; a session that
     * still runs is ended first.
     */
    public IWebLinkConnection startSession(IMCSDataLayer dataLayer) {
        endSession();
        WLSession session = new WLSession(this, dataLayer);
        m_handlers.forEach(session::registerHandler);
        synchronized (this) {
            m_session = session;
        }
        MCSLogger.log(MCSLogger.eInfo, TAG, "session started");
        session.start();
        return session;
    }

    /**
     * Ends the running session and closes its data layer.
     */
    public void endSession() {
        WLSession session;
        synchronized (this) {
            session = m_session;
        }
        if (session != null) {
            session.end();
        }
    }

    public synchronized int getClientWidth() {
        return m_clientWidth;
    }

    public synchronized int getClientHeight() {
        return m_clientHeight;
    }

    /**
     * The features the connected head unit sent last, or null.
     */
    public synchronized WLClientFeatures getClientFeatures() {
        return m_clientFeatures;
    }

    /**
     * "name=value|name=value" as the connected head unit sent it, or null.
     */
    public synchronized String getClientFeaturesString() {
        return m_clientFeatures != null ? m_clientFeatures.getFeaturesString() : null;
    }

    /**
     * The identity the connected head unit sent last, or null.
     */
    public synchronized DeviceIdentity getClientIdentity() {
        return m_clientIdentity;
    }

    /**
     * Payload: width and height (ints).
     */
    void onClientDisplaySize(WLSession session, byte[] payload) {
        if (payload.length != 8) {
            MCSLogger.log(MCSLogger.eError, TAG, "bad display size payload of %d bytes", payload.length);
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        int width = buffer.getInt();
        int height = buffer.getInt();
        IWebLinkSessionNotification notification;
        synchronized (this) {
            if (session != m_session) {
                return;
            }
            m_clientConnected = true;
            m_clientWidth = width;
            m_clientHeight = height;
            notification = m_notification;
        }
        MCSLogger.log(MCSLogger.eInfo, TAG, "client connected, display %dx%d", width, height);
        if (notification != null) {
            notification.onClientConnected(width, height, session);
        }
    }

    void onClientFeatures(WLSession session, byte[] payload) {
        WLClientFeatures features = new WLClientFeatures(new String(payload, StandardCharsets.UTF_8));
        IWebLinkSessionNotification notification;
        synchronized (this) {
            if (session != m_session) {
                return;
            }
            m_clientFeatures = features;
            notification = m_notification;
        }
        MCSLogger.log(MCSLogger.eInfo, TAG, "client features: %s", features.getFeaturesString());
        if (notification != null) {
            notification.onClientFeaturesUpdated(features);
        }
    }

    void onClientIdentity(WLSession session, byte[] payload) {
        DeviceIdentity identity = DeviceIdentity.fromBytes(payload);
        if (identity == null) {
            MCSLogger.log(MCSLogger.eError, TAG, "bad identity payload of %d bytes", payload.length);
            return;
        }
        IWebLinkSessionNotification notification;
        synchronized (this) {
            if (session != m_session) {
                return;
            }
            m_clientIdentity = identity;
            notification = m_notification;
        }
        MCSLogger.log(MCSLogger.eInfo, TAG, "client identity: %s %s", identity.getManufacturer(), identity.getModel());
        if (notification != null) {
            notification.onClientIdentityReceived(identity);
        }
    }

    /**
     * What was known of the head unit goes with its session.
     */
    void onSessionEnded(WLSession session) {
        IWebLinkSessionNotification notification;
        boolean wasConnected;
        synchronized (this) {
            if (session != m_session) {
                return;
            }
            m_session = null;
            wasConnected = m_clientConnected;
            m_clientConnected = false;
            m_clientWidth = 0;
            m_clientHeight = 0;
            m_clientFeatures = null;
            m_clientIdentity = null;
            notification = m_notification;
        }
        if (wasConnected && notification != null) {
            notification.onClientDisconnected();
        }
    }
}
