/*
 * Sets up the process-wide host when the application starts. It wires the state machine's view
 * requests to the catalog and accounts, then starts and binds the service. On binding, the service
 * goes to the message and mirroring managers, and the service receives the cast relay, analytics
 * and permission manager. Catalog events flow from the apps manager to the host and the view
 * model, and the debug settings re-point the catalog and reload it. Wi-Fi P2P discovery runs
 * through toggleScanProcess and requestCompatibleDevices, which share one lazily made channel.
 * Results fan out to the registered receivers, and a main-thread timer stops each scan.
 */
package com.solrelio.wlhostappjvc;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import androidx.preference.PreferenceManager;

import com.solrelio.fsm.eventbus.FSMEventDispatcher;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.EBackendError;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.service.interfaces.IPermissionManager;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.weblink.service.interfaces.IWLServicePrivateNotification;
import com.solrelio.weblink.service.interfaces.WLGenericDeviceParcelable;
import com.solrelio.weblinkjvc.service.WLService;
import com.solrelio.wlhostappjvc.analytics.AnalyticsManager;
import com.solrelio.wlhostappjvc.mvc.WLViewModel;
import com.solrelio.wlhostappjvc.wifi_p2p.IWiFiP2PNotificationProvider;
import com.solrelio.wlhostappjvc.wifi_p2p.IWiFiP2PNotificationReceiver;
import com.solrelio.wlhostlib.WLCastServiceManager;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.apps_manager.IWLAppsManagerNotification;
import com.solrelio.wlhostlib.apps_manager.WLAppsManager;
import com.solrelio.wlhostlib.mirroring.IWLHostAppMirroringManagerNotification;
import com.solrelio.wlhostlib.popups.WLMessageManager;
import com.solrelio.wlstatemachine.events.view.requests.UpdateAppVisibilityRequest;
import com.solrelio.wlstatemachine.events.view.requests.UserAccountLogInRequest;
import com.solrelio.wlstatemachine.events.view.requests.UserAccountLogOutRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app: builds the host, starts and binds the service that talks to the head unit, points the
 * app catalog at its backend, and runs the Wi-Fi P2P discovery for the screens that ask for it.
 */
public class HostApp extends Application implements IWiFiP2PNotificationProvider {
    private static final String TAG = "HostApp";

    /** Setting: the app catalog backend's URL (the default is the stand-in on this machine). */
    public static final String PREF_CATALOG_URL = "wl_catalog_url";
    /**
     * 30 seconds: how long a discovery runs, once started, before m_scanTimeout stops it.
     */
    private static final long SCAN_TIMEOUT_MS = 30000;

    /**
     * Set in onCreate, so instance() returns null until the application object has been created.
     */
    private static HostApp ms_instance;

    /**
     * Copy-on-write, so a receiver can register or unregister while the list is being walked from
     * a P2P callback or the timeout.
     */
    private final List<IWiFiP2PNotificationReceiver> m_p2pReceivers = new CopyOnWriteArrayList<>();
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private IWLServicePrivate m_servicePrivate;
    private IPermissionManager m_permissionManager;
    /**
     * Made on first use by getP2pManager and reused for every later request.
     */
    private WifiP2pManager.Channel m_p2pChannel;

    public static HostApp instance() {
        return ms_instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so code reached from the rest of onCreate, and the settings fragment
        // later on, can call instance().
        ms_instance = this;
        // The host reaches the head unit through WEBLINK too, before the service has started.
        WEBLINK.getInstance().init(this);
        WLHost host = WLHost.getInstance();
        // The notification fields are initialised when the object is built, so they are already
        // non-null when onCreate runs.
        host.init(this, m_mirroringNotification, BuildConfig.DEBUG);

        FSMEventDispatcher dispatcher = new FSMEventDispatcher();
        dispatcher.registerHandler(UpdateAppVisibilityRequest.class, request -> {
            WLAppsManager appsManager = host.getAppManager();
            // A request for an app the catalog does not hold is ignored. For a known app, the
            // enabled flag changes and the change is cached.
            if (appsManager.getAppWithID(request.getAppID()) != null) {
                appsManager.getAppWithID(request.getAppID()).setEnabled(request.isVisible());
                appsManager.cacheAppCatalogChanges();
            }
        });
        // The accounts screen re-reads the accounts when the catalog's LiveData changes.
        dispatcher.registerHandler(UserAccountLogInRequest.class, request -> {
            host.getAccountManager().logIn(request.getServiceName());
            WLViewModel.getInstance().onApplicationCatalogChanged();
        });
        dispatcher.registerHandler(UserAccountLogOutRequest.class, request -> {
            host.getAccountManager().logOut(request.getServiceName());
            WLViewModel.getInstance().onApplicationCatalogChanged();
        });
        host.setEventDispatcher(dispatcher);
        // Set before updateDebugFeatures starts the first download, so the result of that download
        // reaches this notification.
        host.getAppManager().setNotification(m_appsManagerNotification);

        // The explicit class makes this intent reach only WLService. Because the service is both
        // started and bound, it keeps running after it is unbound.
        Intent service = new Intent(IWLServicePrivate.class.getName()).setClass(this, WLService.class);
        startService(service);
        bindService(service, m_serviceConnection, Context.BIND_AUTO_CREATE);
        // Runs the first catalog download against the URL currently saved in the settings.
        updateDebugFeatures();
    }

    @Override
    public void onTerminate() {
        WLHost.getInstance().getAppManager().interruptDownload();
        WLHost.getInstance().terminate();
        super.onTerminate();
    }

    /**
     * The service's private interface while it is bound, else null.
     */
    public IWLServicePrivate getServicePrivate() {
        return m_servicePrivate;
    }

    /**
     * The main activity's permission requests, handed to the service now and whenever it binds.
     */
    public void setPermissionManager(IPermissionManager permissionManager) {
        m_permissionManager = permissionManager;
        try {
            // Before the service binds, the manager is only stored; onServiceConnected passes it
            // on once the service binds.
            if (m_servicePrivate != null) {
                m_servicePrivate.setPermissionManager(permissionManager);
            }
        } catch (RemoteException e) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "setPermissionManager failed", e);
        }
    }

    /**
     * Applies the debug settings: the catalog backend's URL, from which the catalog is downloaded
     * again.
     */
    public void updateDebugFeatures() {
        String url = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(PREF_CATALOG_URL, getString(R.string.default_catalog_url));
        WLAppsManager appsManager = WLHost.getInstance().getAppManager();
        try {
            // A running download is interrupted before the backend changes, and the catalog is
            // then fetched from the new URL.
            appsManager.interruptDownload();
            appsManager.setupBackend(url, BuildConfig.APPLICATION_ID);
            appsManager.updateApplicationCatalog();
        } catch (Exception e) {
            MCSLogger.log(MCSLogger.eError, TAG, "catalog backend %s refused: %s", url, e.toString());
        }
    }

    /**
     * Asks for the peers that the running discovery has found; the receivers get them.
     */
    public void requestCompatibleDevices() {
        WifiP2pManager manager = getP2pManager();
        if (manager != null) {
            // Peers arrive asynchronously on the channel's main looper. Each one becomes a device
            // made from its name and MAC address.
            manager.requestPeers(m_p2pChannel, peers -> {
                List<WLGenericDeviceParcelable> devices = new ArrayList<>();
                for (WifiP2pDevice device : peers.getDeviceList()) {
                    devices.add(new WLGenericDeviceParcelable(device.deviceName, device.deviceAddress));
                }
                for (IWiFiP2PNotificationReceiver receiver : m_p2pReceivers) {
                    // Each receiver gets its own array built from the same list. An empty peer
                    // list still reaches every receiver, as a zero-length array.
                    receiver.onDevicesDiscovered(devices.toArray(new WLGenericDeviceParcelable[0]));
                }
            });
        }
    }

    /**
     * Starts a discovery (it times out after SCAN_TIMEOUT_MS), or stops it. Without the location
     * permission nothing starts, and the receivers are told.
     */
    public void toggleScanProcess(boolean start) {
        WifiP2pManager manager = getP2pManager();
        // Any pending timeout is cancelled first, whether the scan starts or stops, so an earlier
        // scan's timer cannot stop this one.
        m_handler.removeCallbacks(m_scanTimeout);
        if (manager == null) {
            return;
        }
        if (!start) {
            // No listener is passed, so a failure to stop is not reported.
            manager.stopPeerDiscovery(m_p2pChannel, null);
            return;
        }
        boolean granted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // The permission result goes to every receiver on each start, including when permission is
        // granted, before discovery is requested.
        for (IWiFiP2PNotificationReceiver receiver : m_p2pReceivers) {
            if (granted) {
                receiver.locationPermissionGranted();
            } else {
                receiver.locationPermissionNotGranted();
            }
        }
        if (granted) {
            manager.discoverPeers(m_p2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    for (IWiFiP2PNotificationReceiver receiver : m_p2pReceivers) {
                        receiver.onWifiP2pScanningStarted();
                    }
                    // The timer starts only after discovery has begun. A failed start logs the
                    // reason and sets no timer, so the receivers hear neither started nor timed
                    // out.
                    m_handler.postDelayed(m_scanTimeout, SCAN_TIMEOUT_MS);
                }

                @Override
                public void onFailure(int reason) {
                    MCSLogger.log(MCSLogger.eWarning, TAG, "Wi-Fi P2P discovery failed: %d", reason);
                }
            });
        }
    }

    @Override
    public void registerReceiver(IWiFiP2PNotificationReceiver notificationReceiver) {
        m_p2pReceivers.add(notificationReceiver);
    }

    @Override
    public void unregisterReceiver(IWiFiP2PNotificationReceiver notificationReceiver) {
        m_p2pReceivers.remove(notificationReceiver);
    }

    @Override
    public void unregisterAllReceivers() {
        m_p2pReceivers.clear();
    }

    private WifiP2pManager getP2pManager() {
        WifiP2pManager manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        if (manager != null && m_p2pChannel == null) {
            // The channel uses the main looper, so callbacks such as the one in requestPeers run
            // on the main thread. With a null listener, a lost channel is not reported.
            m_p2pChannel = manager.initialize(this, getMainLooper(), null);
        }
        return manager;
    }

    private final Runnable m_scanTimeout = new Runnable() {
        @Override
        public void run() {
            // Stopping through toggleScanProcess also removes this runnable from the handler,
            // before the receivers are told.
            toggleScanProcess(false);
            for (IWiFiP2PNotificationReceiver receiver : m_p2pReceivers) {
                receiver.scanningTimeOut();
            }
        }
    };

    private final ServiceConnection m_serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The wrapped binder goes to the message and mirroring managers before the host's
            // parts are handed to the service.
            m_servicePrivate = IWLServicePrivate.Stub.asInterface(binder);
            WLMessageManager.getInstance().setWLServicePrivate(m_servicePrivate);
            WLHost.getInstance().getAppMirroringManager().setService(m_servicePrivate);
            try {
                if (m_servicePrivate != null) {
                    m_servicePrivate.setServicePrivateNotification(m_castRelay);
                    m_servicePrivate.setAnalyticsManager(AnalyticsManager.getInstance());
                    // This may still be null if the activity has not set it yet;
                    // setPermissionManager passes it on later.
                    m_servicePrivate.setPermissionManager(m_permissionManager);
                }
            } catch (RemoteException e) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "handing the host's parts to the service failed", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Once cleared, getServicePrivate returns null, and setPermissionManager only stores
            // its argument until the service binds again.
            m_servicePrivate = null;
            WLMessageManager.getInstance().setWLServicePrivate(null);
            WLHost.getInstance().getAppMirroringManager().setService(null);
        }
    };

    /**
     * The service's mirroring, relayed to the cast service: the app on the phone's screen, and
     * the end of mirroring.
     */
    private final IWLServicePrivateNotification.Stub m_castRelay = new IWLServicePrivateNotification.Stub() {
        @Override
        public void onWebLinkCastStopped() {
            // When there is no cast manager, the event is dropped.
            WLCastServiceManager castManager = WLHost.getInstance().getWLCastServiceManager();
            if (castManager != null) {
                castManager.onWebLinkCastStopped();
            }
        }

        @Override
        public void onCurrentApplicationChanged(String appID) {
            WLCastServiceManager castManager = WLHost.getInstance().getWLCastServiceManager();
            if (castManager != null) {
                castManager.onCurrentApplicationChanged(appID);
            }
        }
    };

    /**
     * A download or a change of the catalog reaches the host (its catalog exchange, web apps and
     * cast control) and the screens; a finished download is a load, any other change an update.
     */
    private final IWLAppsManagerNotification m_appsManagerNotification = new IWLAppsManagerNotification() {
        @Override
        public void onAppDownloadStarted() {
        }

        @Override
        public void onAppDownloadProgress(int currentApp, int totalApps, int done, int size) {
        }

        @Override
        public void onAppDownloadFailed(EBackendError error) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "catalog download failed: %s", error);
            // A failed download is reported as not loaded and unchanged.
            WLHost.getInstance().onAppsLoaded(false, false);
        }

        @Override
        public void onAppDownloadFinished(boolean appsChanged, boolean homeAppChanged) {
            // A change to either the apps or the home app counts. For example, a change to the
            // home app alone gives onAppsLoaded(true, true).
            WLHost.getInstance().onAppsLoaded(true, appsChanged || homeAppChanged);
            WLViewModel.getInstance().onApplicationCatalogChanged();
        }

        @Override
        public void onAppsChanged(boolean appsChanged, boolean homeAppChanged) {
            // Same as a finished download, but the first argument is false, marking an update
            // rather than a load.
            WLHost.getInstance().onAppsLoaded(false, appsChanged || homeAppChanged);
            WLViewModel.getInstance().onApplicationCatalogChanged();
        }
    };

    /**
     * A mirrored app that could not start is reported on the car's home screen.
     */
    private final IWLHostAppMirroringManagerNotification m_mirroringNotification = new IWLHostAppMirroringManagerNotification() {
        @Override
        public void notifyStartAppMirroringCancelled(String appID) {
            MCSLogger.log(MCSLogger.eInfo, TAG, "mirroring of %s cancelled", appID);
        }

        @Override
        public void notifyStartAppMirroringFailed(String appID) {
            // Every failure shows the same message, whichever app failed.
            WLHost.getInstance().showErrorMessage(WLHost.EErrorMessage.EM_CastAppFailedToLoad);
        }
    };
}
