/*
 * All wiring happens in onCreate. It initialises WEBLINK and its command handlers, builds the car
 * screen, and publishes an AppMirroringManager and AppDetector in static fields for the
 * accessibility and notification services. It then starts three connection methods, and a
 * completed scenario starts a WEBLINK session on its data layer. The session notification sizes
 * the car screen, puts the host's web views beneath the overlays, and starts a main-looper task
 * that unlocks the I420 encoder every 100 ms; each encoded frame goes back to the head unit as a
 * fill-rectangle command. onDestroy stops frames, connections, the session and mirroring in turn.
 */
package com.solrelio.weblinkjvc.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethod;

import androidx.preference.PreferenceManager;

import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.connectionmanager.ConnectionManager;
import com.solrelio.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.mcs.connectionmanager.ConnectionScenario;
import com.solrelio.mcs.connectionmanager.IConnectionScenarioNotification;
import com.solrelio.mcs.connectionmanager.PeerDevice;
import com.solrelio.mcs.connectionmethods.ServerSocketConnectionMethod;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.socket.android.AndroidSocketConnectionMethod;
import com.solrelio.mcs.usbhost.android.ConnectionMethodAOA;
import com.solrelio.weblink.service.interfaces.IWLAccessibilityService;
import com.solrelio.weblink.service.interfaces.IAnalyticsManager;
import com.solrelio.weblink.service.interfaces.IPermissionManager;
import com.solrelio.weblink.service.interfaces.IWLKeyboardManager;
import com.solrelio.weblink.service.interfaces.IWLNotificationListenerService;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.weblink.service.interfaces.IWLServicePrivateNotification;
import com.solrelio.weblink.core.IWebLinkConnection;
import com.solrelio.weblink.core.WLClientFeatures;
import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.weblink.core.commandhandling.AppCatalogCommand;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.driverdistraction.DriverDistractionManager_Private;
import com.solrelio.weblink.sdk.IWebLinkSessionNotification;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblinkjvc.service.mirroring.AppDetector;
import com.solrelio.weblinkjvc.service.mirroring.AppMirroringManager;
import com.solrelio.weblinkjvc.service.popups.PopupOverlay;
import com.solrelio.weblinkjvc.video.FrameEncoderI420;
import com.solrelio.weblinkjvc.video.IFrameEncodedHandler;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.srmanager.WLSRManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The service that talks to the car head unit. It listens for a head unit on the server socket, the
 * Android socket and the USB accessory, and runs the WEBLINK session on the connection that comes
 * up; a drop of that connection ends the session.
 */
public class WLService extends Service implements IConnectionScenarioNotification {

    private static final String TAG = "WLService";

    /** Settings: the ports the head unit connects to, and where the server announces itself. */
    public static final String PREF_LISTEN_PORT = "wl_listen_port";
    public static final String PREF_SOCKET_PORT = "wl_socket_port";
    public static final String PREF_BROADCAST_ADDRESS = "wl_broadcast_address";
    /**
     * Defaults for PREF_LISTEN_PORT and PREF_SOCKET_PORT; both settings are read only in onCreate,
     * so a changed port takes effect the next time the service is created.
     */
    public static final int DEFAULT_LISTEN_PORT = 12345;
    public static final int DEFAULT_SOCKET_PORT = 12346;
    /** Setting: the input method ID of the current keyboard. */
    public static final String PREF_CURRENT_KEYBOARD = "wl_current_keyboard";

    /** The revision of IWLServicePrivate that this service implements. */
    public static final int IWLSERVICEPRIVATE_INTERFACE_REVISION_8 = 8;

    /**
     * Created and started in onCreate, stopped in onDestroy.
     */
    private ConnectionManager m_connectionManager;
    /**
     * The scenario whose data layer the current session runs on, guarded by this;
     * onConnectionDropToStep matches drops against it.
     */
    private ConnectionScenario m_sessionScenario;

    // App mirroring: the car screen its overlays are composed on, the catalog apps it may mirror.
    CarScreen m_carScreen;
    /**
     * One instance shared by the AppMirroringManager and the AppDetector built in onCreate.
     */
    final WLServiceAppManager m_serviceAppManager = new WLServiceAppManager();
    // The running service's mirroring, and the accessibility and notification listener services
    // while they are connected; they may connect before or after this service starts.
    static AppMirroringManager ms_appMirroringManager;
    /**
     * Non-null only from onCreate until onDestroy; the accessibility service reads it through
     * getAppDetector and drops its events while it is null.
     */
    private static AppDetector ms_appDetector;
    /**
     * Kept even while no service is created, so onCreate can hand over a service that connected
     * first.
     */
    private static IWLAccessibilityService ms_accessibilityService;
    private static IWLNotificationListenerService ms_notificationListenerService;

    /** The head unit of the WEBLINK session, for the mirroring. */
    private final IWebLinkSessionNotification m_sessionNotification = new IWebLinkSessionNotification() {
        @Override
        public void onClientConnected(int width, int height, IWebLinkConnection connection) {
            // The car screen is sized first; setScreenSize also lays out every overlay already
            // added at the new size.
            m_carScreen.setScreenSize(width, height);
            ms_appMirroringManager.onClientConnected(width, height, connection);
            // Posted to the main looper, where the views are drawn and where the frame task also
            // touches m_frameEncoder; showHost runs first so the host's web views are on the car
            // screen before any frame is encoded.
            m_frameHandler.post(() -> {
                showHost();
                startFrames(width, height);
            });
        }

        @Override
        public void onClientDisconnected() {
            ms_appMirroringManager.onClientDisconnected();
            // Posted as well, so it runs after any start already queued by onClientConnected
            // rather than before it.
            m_frameHandler.post(WLService.this::stopFrames);
        }

        @Override
        public void onClientFeaturesUpdated(WLClientFeatures clientFeatures) {
            ms_appMirroringManager.onClientFeaturesUpdated(clientFeatures);
        }

        @Override
        public void onClientIdentityReceived(DeviceIdentity clientIdentity) {
            ms_appMirroringManager.onClientIdentityReceived(clientIdentity);
        }
    };

    /** The app's keyboards are its input methods, by input method ID; the current one is a setting. */
    private final IWLKeyboardManager.Stub m_keyboardManager = new IWLKeyboardManager.Stub() {
        @Override
        public String[] getRegisteredKeyboardIDs() {
            // Each call queries the package manager again; the order is the order in which
            // queryIntentServices returned the services, kept by the LinkedHashMap.
            return getKeyboards().keySet().toArray(new String[0]);
        }

        @Override
        public String getKeyboardName(String id) {
            // null for an ID that is not one of the app's input methods.
            return getKeyboards().get(id);
        }

        @Override
        public String getCurrentKeyboard() {
            // null until setCurrentKeyboard has stored an ID; a stored ID is not checked again
            // against the input methods present now.
            return PreferenceManager.getDefaultSharedPreferences(WLService.this).getString(PREF_CURRENT_KEYBOARD, null);
        }

        @Override
        public boolean setCurrentKeyboard(String id) {
            // Unknown IDs are refused and leave the stored setting unchanged; apply updates the
            // in-memory preferences at once, so getCurrentKeyboard sees the new ID immediately.
            if (!getKeyboards().containsKey(id)) {
                return false;
            }
            PreferenceManager.getDefaultSharedPreferences(WLService.this).edit()
                    .putString(PREF_CURRENT_KEYBOARD, id).apply();
            return true;
        }
    };

    /** The binder the host app binds with the action IWLServicePrivate's name. */
    private final IWLServicePrivate.Stub m_servicePrivate = new IWLServicePrivate.Stub() {
        @Override
        public int getInterfaceRevision() {
            return IWLSERVICEPRIVATE_INTERFACE_REVISION_8;
        }

        @Override
        public void onHomeAppInitialized() {
            MCSLogger.log(MCSLogger.eInfo, TAG, "the home app is initialized");
        }

        @Override
        public boolean isAppMirroringStarted() {
            return ms_appMirroringManager.isAppMirroringStarted();
        }

        @Override
        public void stopAppMirroring() {
            ms_appMirroringManager.stopAppMirroring();
        }

        @Override
        public int startAppMirroring(Intent data) {
            // The result enum crosses the binder as its ordinal, so the caller must decode it
            // against the same enum order.
            return ms_appMirroringManager.startAppMirroring(data).ordinal();
        }

        @Override
        public void setServicePrivateNotification(IWLServicePrivateNotification notification) {
            ms_appMirroringManager.setServicePrivateListener(notification);
        }

        @Override
        public void setPermissionManager(IPermissionManager permissionManager) {
            ms_appMirroringManager.setPermissionManager(permissionManager);
        }

        @Override
        public void setAnalyticsManager(IAnalyticsManager analyticsManager) {
            ms_appMirroringManager.setAnalyticsManager(analyticsManager);
        }

        @Override
        public void setIsHostForeground(boolean isForeground) {
            ms_appMirroringManager.setIsHostForeground(isForeground);
        }

        @Override
        public IWLKeyboardManager getKeyboardManager() {
            return m_keyboardManager;
        }

        @Override
        public String getClientDisplayResolution() {
            WEBLINK weblink = WEBLINK.getInstanceInternal();
            // In the WLSettingsUtils "name=value|name=value" form; for example, an 800 by 480 head
            // unit gives "width=800|height=480".
            return "width=" + weblink.getClientWidth() + "|height=" + weblink.getClientHeight();
        }
    };

    /** The apps' audio (WLAudioManager), bound with the action IWLAudioManager's name. */
    private final WLServiceAudioManager m_audioManager = new WLServiceAudioManager(this);

    /** The speech recognition manager, bound with the action WLSRManager.INTERFACE_NAME. */
    private final WLSRManager m_srManager = new WLSRManager(this);

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised first here and terminated in onDestroy.
        m_srManager.init();
        // WEBLINK is initialised before any handler or notification is registered on its internal
        // instance below.
        WEBLINK.getInstance().init(getApplicationContext());
        // The head unit's app catalog requests go to the host's catalog handler.
        WEBLINK.getInstanceInternal().registerHandler((short) WLTypes.APP_CATALOG_COMMAND_ID,
                command -> WLHost.getInstance().getWLAppCatalogHandler().onAppCatalogEvent(
                        new AppCatalogCommand(command.getRawCommandData())));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // This setting and the socket port are read only here.
        int listenPort = prefs.getInt(PREF_LISTEN_PORT, DEFAULT_LISTEN_PORT);
        // If the setting cannot be resolved, the address is logged and stays null, just as when
        // nothing is set.
        InetAddress broadcastAddress = null;
        String address = prefs.getString(PREF_BROADCAST_ADDRESS, null);
        try {
            // None set: the server socket announces itself to 255.255.255.255.
            broadcastAddress = address != null ? InetAddress.getByName(address) : null;
        } catch (UnknownHostException e) {
            MCSLogger.log(MCSLogger.eError, TAG, "bad broadcast address %s", address, e);
        }

        // The apps that can be mirrored are the host's catalog apps (one process: the host's manager).
        m_serviceAppManager.setAppsManager(WLHost.getInstance().getAppManager());
        // The car screen is the overlay manager for both the popups and the mirroring, so popup
        // builders inflate with the car screen's context.
        m_carScreen = new CarScreen(this);
        PopupOverlay.setOverlayManager(m_carScreen);
        AppMirroringManager appMirroringManager = new AppMirroringManager(m_carScreen, this, new TextureCreator(), m_serviceAppManager);
        // Published under the class lock that the static callbacks also take. A service that
        // connected earlier is handed over here, and one that connects later finds the manager and
        // passes itself on.
        synchronized (WLService.class) {
            ms_appMirroringManager = appMirroringManager;
            ms_appDetector = new AppDetector(m_serviceAppManager, appMirroringManager);
            appMirroringManager.setAccessibilityService(ms_accessibilityService);
            appMirroringManager.setNotificationListenerService(ms_notificationListenerService);
        }
        // Driver-distraction restriction changes go straight to the mirroring; onDestroy clears
        // this listener.
        DriverDistractionManager_Private.getInstance().setListener(appMirroringManager::onRestrictionLevelChanged);
        WEBLINK.getInstanceInternal().setNotification(m_sessionNotification);

        m_connectionManager = new ConnectionManager();
        m_connectionManager.addConnectionMethod(new ServerSocketConnectionMethod(listenPort, Build.MODEL,
                broadcastAddress, WLTypes.SERVER_DEFAULT_BROADCAST_PORT, true));
        m_connectionManager.addConnectionMethod(new AndroidSocketConnectionMethod(
                prefs.getInt(PREF_SOCKET_PORT, DEFAULT_SOCKET_PORT)));
        m_connectionManager.addConnectionMethod(new ConnectionMethodAOA(getApplicationContext()));
        // Each scenario names one of the three connection methods added above, and whichever one
        // completes is recorded in m_sessionScenario.
        m_connectionManager.addConnectionScenario("ServerSocket", 0, "ServerSocket");
        m_connectionManager.addConnectionScenario("Socket", 1, "Socket");
        m_connectionManager.addConnectionScenario("USB", 2, "USB");
        // The head unit's audio channel configurations go to the audio manager, in every session;
        // sessions start from the notification below.
        WEBLINK.getInstanceInternal().registerHandler((short) WLTypes.AUDIO_CHAN_CONFIG_COMMAND_ID, m_audioManager);
        // Registered before start, so the first completed scenario already reaches this service.
        m_connectionManager.registerNotification(this);
        m_connectionManager.start();
        MCSLogger.log(MCSLogger.eInfo, TAG, "listening for a head unit on port %d", listenPort);
    }

    @Override
    public void onDestroy() {
        // Frames stop first, so nothing more is encoded and sent while the connections and the
        // session wind down.
        stopFrames();
        m_srManager.terminate();
        // Connections stop before the session ends, so no scenario that completes later can start
        // a new session.
        m_connectionManager.stop();
        WEBLINK.getInstanceInternal().endSession();
        WEBLINK.getInstanceInternal().setNotification(null);
        DriverDistractionManager_Private.getInstance().setListener(null);
        // Mirroring is stopped only if it is running. The static references are then cleared under
        // the class lock, so accessibility events find no detector from then on. The connected
        // services' references are kept for the next onCreate.
        if (ms_appMirroringManager.isAppMirroringStarted()) {
            ms_appMirroringManager.stopAppMirroring();
        }
        synchronized (WLService.class) {
            ms_appMirroringManager = null;
            ms_appDetector = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ms_appMirroringManager.onConfigurationChanged(newConfig);
    }

    /** The app's accessibility service has connected. */
    static synchronized void onAccessibilityServiceConnected(IWLAccessibilityService service) {
        // Stored even when no service is created, so the next onCreate hands it to the new
        // mirroring manager.
        ms_accessibilityService = service;
        if (ms_appMirroringManager != null) {
            ms_appMirroringManager.setAccessibilityService(service);
        }
    }

    static synchronized void onAccessibilityServiceDisconnected(String id) {
        ms_accessibilityService = null;
        if (ms_appMirroringManager != null) {
            ms_appMirroringManager.onAccessibilityServiceDisconnected(id);
        }
    }

    /** The app's notification listener has connected, or disconnected (null). */
    static synchronized void onNotificationListenerServiceChanged(IWLNotificationListenerService service) {
        ms_notificationListenerService = service;
        if (ms_appMirroringManager != null) {
            ms_appMirroringManager.setNotificationListenerService(service);
        }
    }

    /** The running service's app detector, or null. */
    static synchronized AppDetector getAppDetector() {
        return ms_appDetector;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The intent action selects the binder: the audio manager's descriptor, the speech
        // manager's interface name, or IWLServicePrivate's class name; any other action gets no
        // binder.
        if (m_audioManager.getInterfaceDescriptor().equals(intent.getAction())) {
            return m_audioManager;
        }
        if (WLSRManager.INTERFACE_NAME.equals(intent.getAction())) {
            return m_srManager;
        }
        return IWLServicePrivate.class.getName().equals(intent.getAction()) ? m_servicePrivate : null;
    }

    /** The app's input methods from its manifest: ID (InputMethodInfo.getId() form) to label. */
    private Map<String, String> getKeyboards() {
        PackageManager pm = getPackageManager();
        Map<String, String> keyboards = new LinkedHashMap<>();
        // Only services in this package that handle the input-method action count. For example,
        // class a.b.Kbd in package a.b gives the ID "a.b/.Kbd".
        for (ResolveInfo info : pm.queryIntentServices(
                new Intent(InputMethod.SERVICE_INTERFACE).setPackage(getPackageName()), 0)) {
            keyboards.put(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name).flattenToShortString(),
                    info.loadLabel(pm).toString());
        }
        return keyboards;
    }

    /**
     * The host's web apps stand on the car screen, under the mirroring's overlays, and show the
     * home app.
     */
    private void showHost() {
        ViewGroup webViews = WLHost.getInstance().getWebviewManager().getRootView();
        // Added only once, at index 0, so it stays beneath overlays added before or after it; on a
        // later connection it still has the car screen as its parent and is reused.
        if (webViews.getParent() == null) {
            m_carScreen.addView(webViews, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            m_carScreen.updateLayout();
        }
        // The host learns of the client only after its views stand on the car screen.
        WLHost.getInstance().onClientConnected();
    }

    /**
     * While a head unit is connected, the car screen is encoded and sent to it, a frame every
     * FRAME_INTERVAL_MS on the main thread (which draws the screen's views).
     */
    private static final long FRAME_INTERVAL_MS = 100;
    /**
     * Starts, stops and the frame task all run on the main thread, so m_frameEncoder is read and
     * replaced on that thread alone.
     */
    private final Handler m_frameHandler = new Handler(Looper.getMainLooper());
    private FrameEncoderI420 m_frameEncoder;
    private final Runnable m_frameTask = new Runnable() {
        @Override
        public void run() {
            // Each tick unlocks one frame and then reschedules itself, so at 100 ms it runs about
            // ten times a second until stopFrames removes it.
            m_frameEncoder.unlockFrame();
            m_frameHandler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    private void startFrames(int width, int height) {
        // Stopping first means a second connection without a disconnect replaces the encoder,
        // rather than leaving two frame tasks running.
        stopFrames();
        m_frameEncoder = new FrameEncoderI420();
        m_frameEncoder.setScreen(m_carScreen);
        // The encoder gets the head unit's size, the same size the car screen was just laid out
        // at.
        m_frameEncoder.startEncoding(width, height, "", m_frameEncodedHandler);
        m_frameHandler.post(m_frameTask);
    }

    private void stopFrames() {
        // The callbacks are removed before the encoder is stopped and cleared, so no queued tick
        // calls unlockFrame on a null encoder.
        m_frameHandler.removeCallbacks(m_frameTask);
        if (m_frameEncoder != null) {
            m_frameEncoder.stopEncoding();
            m_frameEncoder = null;
        }
    }

    /** Hands each frame the encoder encodes to the head unit; see sendFrame. */
    private final IFrameEncodedHandler m_frameEncodedHandler = new IFrameEncodedHandler() {
        @Override
        public void onFrameEncoded(int width, int height, int type, long timestamp, ByteBuffer frame) {
            // Only the encoded bytes are sent; the width, height, type and timestamp are not part
            // of the command.
            sendFrame(frame);
        }
    };

    /** The encoded bytes (position to limit) go to the head unit as one frame command. */
    private void sendFrame(ByteBuffer frame) {
        // remaining() is limit minus position; for example, position 0 and limit 4096 give a
        // 4096-byte command, and get then moves the position to the limit.
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        WEBLINK.getInstance().sendCommand(new Command(WLTypes.FILL_RECTANGLE_COMMAND_ID, bytes));
    }

    @Override
    public void onNewConnectionStepReached(ConnectionScenario scenario, ConnectionMethod method,
            PeerDevice device, IMCSDataLayer dataLayer, int step) {
    }

    @Override
    public void onConnectionScenarioCompleted(ConnectionScenario scenario, ConnectionMethod method,
            PeerDevice device, IMCSDataLayer dataLayer) {
        MCSLogger.log(MCSLogger.eInfo, TAG, "head unit connected: %s", device);
        synchronized (this) {
            // Recorded before the session starts, so a drop that follows can be matched to this
            // scenario.
            m_sessionScenario = scenario;
        }
        WEBLINK.getInstanceInternal().startSession(dataLayer);
    }

    @Override
    public void onConnectionDropToStep(ConnectionScenario scenario, ConnectionMethod method,
            PeerDevice device, IMCSDataLayer dataLayer, int step) {
        synchronized (this) {
            // A drop of any other scenario leaves the session running; for example, a USB scenario
            // dropping while the session runs on the server socket is ignored.
            if (scenario != m_sessionScenario) {
                return;
            }
            // Cleared under the lock, so a second drop of the same scenario does not end the
            // session twice.
            m_sessionScenario = null;
        }
        MCSLogger.log(MCSLogger.eInfo, TAG, "head unit disconnected: %s", device);
        WEBLINK.getInstanceInternal().endSession();
    }
}
