/*
 * Holds the one host object that wires the web-app runtime together and hands its parts to the
 * rest of the library. init builds the home-screen popups, the host handle, the managers and the
 * plugins, in that order. It then registers the plugins, initializes the managers and decides
 * whether the cast service should run. Until init runs, the handle-based managers, plugins,
 * Bluetooth and Wi-Fi managers and m_app are null, while the final managers already exist but are
 * not yet initialized. Catalog loads come in through onAppsLoaded, and web view events come in
 * through the private WebViewManagerNotification. Work that must run on the UI thread is posted to
 * the main-looper handler.
 */
package com.solrelio.wlhostlib;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.solrelio.fsm.eventbus.IFSMEventDispatcher;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.IWLOutputConnection;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.wlhostlib.apps_manager.InstalledAppsMonitor;
import com.solrelio.wlhostlib.apps_manager.WLAndroidFileSystem;
import com.solrelio.wlhostlib.apps_manager.WLApplication;
import com.solrelio.wlhostlib.apps_manager.WLAppsManager;
import com.solrelio.wlhostlib.mirroring.IWLHostAppMirroringManagerNotification;
import com.solrelio.wlhostlib.mirroring.WLHostAppMirroringManager;
import com.solrelio.wlhostlib.plugins.AnalyticsPlugin;
import com.solrelio.wlhostlib.plugins.AppsManagerPlugin;
import com.solrelio.wlhostlib.plugins.AudioPlugin;
import com.solrelio.wlhostlib.plugins.BrowserPlugin;
import com.solrelio.wlhostlib.plugins.DriverDistractionPlugin;
import com.solrelio.wlhostlib.plugins.DynamicNotificationsPlugin;
import com.solrelio.wlhostlib.plugins.HttpRequestsPlugin;
import com.solrelio.wlhostlib.plugins.MediaPlayerPlugin;
import com.solrelio.wlhostlib.plugins.NotificationsPlugin;
import com.solrelio.wlhostlib.plugins.ScaleInjectPlugin;
import com.solrelio.wlhostlib.plugins.SpeechRecognitionPlugin;
import com.solrelio.wlhostlib.plugins.StandardWLHostPlugin;
import com.solrelio.wlhostlib.plugins.TextToSpeechPlugin;
import com.solrelio.wlhostlib.plugins.VehicleDataPlugin;
import com.solrelio.wlhostlib.plugins.VideoPlayerPlugin;
import com.solrelio.wlhostlib.popups.WLMessage;
import com.solrelio.wlhostlib.popups.WLMessage.WLMessageCallback;
import com.solrelio.wlhostlib.popups.WLMessage.WLMessageDisplayLocation;
import com.solrelio.wlhostlib.popups.WLMessage.WLMessageType;
import com.solrelio.wlhostlib.popups.WLHomeScreenPopupPresenter;
import com.solrelio.wlhostlib.popups.WLMessageManager;
import com.solrelio.wlhostlib.webview_manager.IWebViewManagerNotification;
import com.solrelio.wlhostlib.webview_manager.WLSystemWebAppManager;
import com.solrelio.wlhostlib.webview_manager.WLWebAppWrapper;
import com.solrelio.wlhostlib.webview_manager.WLWebViewManager;
import com.solrelio.wlhostlib.webview_manager.WLWebViewPresenter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class WLHost {
    
    /**
     * Codes accepted by showErrorMessage; each one maps to exactly one home-screen popup built in
     * init.
     */
    public static enum EErrorMessage {
        EM_CastAppFailedToLoad,
        EM_AppNotInCatalog,
        EM_AppNotInstalled,
        EM_AppFailedToStart,
        EM_NoAppForAction,
        EM_NoDialerApp,
        EM_FeatureNotAvailable,
    }
    
    /**
     * Receives the outcome of presentChooser: either a selected index or a cancel.
     */
    public interface IChoiceReceiver {
        public void onUserSelection(int index);
        public void onUserCancel();
    }
    
    private static final String TAG = "WLHost";
    /**
     * Created lazily by getInstance and never cleared in this class, so init and terminate may run
     * on the same object more than once.
     */
    private static WLHost ms_instance;
    private static final String VERSION_KEY = "version";
    /**
     * Pattern for the popup expiry resource: year, month and day, a literal T, then time with
     * milliseconds and a numeric zone offset such as +0100.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    
    /**
     * App id attached to the once-per-version popup that init registers.
     */
    private static final String GENIUS_MAPS_APP_ID = "com.mireo.geniusmaps";
    
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread; init also hands it
     * to WLHostHandle.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final WLAppsManager m_appManager = new WLAppsManager();
    private final WLWebViewManager m_webViewManager = new WLWebViewManager();
    private final WLUserAccountManager m_accountManager = new WLUserAccountManager();
    /**
     * Field initializers run in declaration order, so this line must stay below m_appManager and
     * m_accountManager or the plugin manager would receive nulls.
     */
    private final PluginManager m_pluginManager = new PluginManager(m_appManager, m_accountManager);
    private final WLWebViewPresenter m_webViewPresenter = new WLWebViewPresenter();
    private final WLSystemWebAppManager m_systemAppManager = new WLSystemWebAppManager();
    private final WLHostAppMirroringManager m_appMirroringManager = new WLHostAppMirroringManager();
    private final WLClientActionRequestManager m_clientActionRequestManager = new WLClientActionRequestManager();
    private final WLGeoManager m_geoManager = new WLGeoManager();
    /**
     * Its output connection is attached in init; commands sent before then have nowhere to go.
     */
    private AppCatalogHandler m_appCatalogHandler = new AppCatalogHandler();
    private Application m_app;
    /**
     * Created in init from the host handle, so it is null before init.
     */
    private InstalledAppsMonitor m_installedAppMonitor;
    private WLPhoneCallManager m_phoneCallManager;
    private WLBluetoothManager m_bluetoothManager;

    /**
     * Every plugin field is assigned in init and is null before it runs.
     */
    private StandardWLHostPlugin m_standardWLHostPlugin;
    private TextToSpeechPlugin m_textToSpeechPlugin;
    private NotificationsPlugin m_notificationsPlugin;
    private ScaleInjectPlugin m_scaleInjectPlugin;
    private VehicleDataPlugin m_vehicleDataPlugin;
    private SpeechRecognitionPlugin m_speechRecognitionPlugin;
    private MediaPlayerPlugin m_mediaPlayerPlugin;
    private AudioPlugin m_audioJavascriptPlugin;
    private VideoPlayerPlugin m_videoPlugin;
    private BrowserPlugin m_browserPlugin;
    private DynamicNotificationsPlugin m_dynamicNotificationsPlugin;
    private HttpRequestsPlugin m_httpRequestsPlugin;
    private DriverDistractionPlugin m_driverDistractionPlugin;
    private SdlPluginWrapper m_sdlPluginWrapper;
    private AnalyticsPlugin m_analyticsPlugin;
    private AppsManagerPlugin m_appsManagerPlugin;

    /**
     * Set only as the last step of init and cleared by terminate; terminate does nothing while it
     * is false.
     */
    private boolean m_isInitialized;
    private boolean m_isDebugMode;
    /**
     * Shared by most plugins, the installed-apps monitor and the phone call manager; built in init
     * before any of them.
     */
    private WLHostHandle m_hostHandle;
    /**
     * Error popups stay null until init, which is why showErrorMessage null-checks each one.
     */
    private WLMessage m_appNotInCatalogErrorMessage;
    private WLMessage m_appNotInstalledMessage;
    private WLMessage m_noAppForActionMessage;
    /**
     * Stays null if the expiry resource fails to parse, and is then never registered.
     */
    private WLMessage m_geniusMapsAddedMessage;
    private WLMessage m_appFailedToStartMessage;
    private WLMessage m_castFailedToStartErrorMessage;
    private WLMessage m_noDialerAppMessage;
    private WLMessage m_featureNotAvailableMessage;
    /**
     * Only stored and returned by this class.
     */
    private IFSMEventDispatcher m_eventDispatcher;

    /**
     * Only written by setHostIsActive; this class never reads it except in the getter.
     */
    private boolean m_isHostActive = false;

    private WLWifiAdapterManager m_wifiAdapterManager;
    private boolean m_compat480p = false;
    private WLCastServiceManager m_wlCastServiceManager;
    /**
     * Becomes true in startWLCastService and is cleared only by the stop branch of
     * tryToStartCastService.
     */
    private boolean m_wlCastServiceStarted = false;
    /**
     * Locale.US makes parsing independent of the device locale; this formatter is used only for
     * the popup expiry date.
     */
    private SimpleDateFormat m_dateFormat = new SimpleDateFormat(
            DATE_FORMAT, Locale.US);

    /**
     * Synchronized, so two threads that race on first use still get the same instance; it only
     * creates the object and does not call init.
     */
    public static synchronized WLHost getInstance() {
        if (ms_instance == null) {
            ms_instance = new WLHost();
        }
        return ms_instance;
    }

    private WLHost() {}

    /**
     * Order matters: popups first, then the host handle and everything built from it, then plugin
     * registration, then manager init, and finally the cast-service check. m_app must be set
     * before tryToStartCastService, because startWLCastService reads its context.
     */
    public void init(Application app, IWLHostAppMirroringManagerNotification appMirroringManagerNotification, boolean isDebugMode) {
        MCSLogger.log(TAG, "init()");
        m_app = app;
        m_isDebugMode = isDebugMode;
        
        // The listener is attached before the cast service can be handed to the mirroring manager
        // at the end of init.
        m_appMirroringManager.setNotificationListener(appMirroringManagerNotification);
        
        // One-time home-screen popup; it appears only when showErrorMessage gets
        // EM_AppNotInCatalog, and dismissing it hides the home-screen popup.
        m_appNotInCatalogErrorMessage = new WLMessage(this.getClass().getName(), null, null, 
                WLMessageType.WLMessageTypeOneTime, WLMessageDisplayLocation.WLMessageDisplayLocationHomeScreen, null, 
                app.getString(R.string.application_not_in_catalog), new WLMessageCallback() {
            
            // Allows display at every location, so the popup's visibility depends only on when it
            // is shown.
            @Override
            public boolean activationRuleCheck(WLMessageDisplayLocation location) {
                return true;
            }
            
            @Override
            public void dismissed(WLMessageDisplayLocation location) {
                WLMessageManager.getInstance().hideMessageFromHomeScreen();
            }
        }, null, null);
        
        // Unlike the other error popups, dismissing this one also removes it from WLMessageManager
        // before hiding the popup.
        m_castFailedToStartErrorMessage = new WLMessage(this.getClass().getName(), null, null, 
                WLMessageType.WLMessageTypeOneTime, WLMessageDisplayLocation.WLMessageDisplayLocationHomeScreen, null, 
                app.getString(R.string.cast_failed_to_start), new WLMessageCallback() {
            
            @Override
            public boolean activationRuleCheck(WLMessageDisplayLocation location) {
                return true;
            }
            
            @Override
            public void dismissed(WLMessageDisplayLocation location) {
                // The callback runs only on dismissal, after the constructor has returned and the
                // field is assigned, so it never sees null here.
                WLMessageManager.getInstance().removeMessage(m_castFailedToStartErrorMessage);
                WLMessageManager.getInstance().hideMessageFromHomeScreen();
            }
        }, null, null);

        // A parse failure skips only this popup; it is logged as a warning and the rest of init
        // continues.
        try {               
            // The resource text must match DATE_FORMAT exactly, including milliseconds and zone
            // offset, or parse throws ParseException.
            String expDateStr = app.getString(R.string.genius_maps_popup_expire_date);                
            // Once-per-version popup for both display locations, with the parsed date and the app
            // id constant passed along.
            m_geniusMapsAddedMessage = new WLMessage(this.getClass().getName(), null, 
                    m_dateFormat.parse(expDateStr), WLMessageType.WLMessageTypeOncePerVersion, 
                    WLMessageDisplayLocation.WLMessageDisplayLocationBoth, 
                    null, app.getString(R.string.genius_maps_added),
                    new WLMessageCallback() {

                @Override
                public void dismissed(WLMessageDisplayLocation location) {
                    // Do nothing
                }

                @Override
                public boolean activationRuleCheck(WLMessageDisplayLocation location) {
                    return true;
                }
            }, GENIUS_MAPS_APP_ID, null);
            // Unlike the error popups, this one is registered with the message manager right away
            // instead of being shown on demand.
            WLMessageManager.getInstance().addMessage(m_geniusMapsAddedMessage);
        }
        catch (ParseException e) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "Failed to parse the date!", e);
        }
        
        // Shown for EM_AppNotInstalled, for example when a native app's canActivate returns false.
        m_appNotInstalledMessage = new WLMessage(this.getClass().getName(), null, null, 
                WLMessageType.WLMessageTypeOneTime, WLMessageDisplayLocation.WLMessageDisplayLocationHomeScreen, null, 
                app.getString(R.string.app_not_installed), new WLMessageCallback() {
            
            @Override
            public boolean activationRuleCheck(WLMessageDisplayLocation location) {
                return true;
            }
            
            @Override
            public void dismissed(WLMessageDisplayLocation location) {
                WLMessageManager.getInstance().hideMessageFromHomeScreen();
            }
        }, null, null);
        
        // Shown when activating an installable native app returns false.
        m_appFailedToStartMessage = new WLMessage(this.getClass().getName(), null, null, 
                WLMessageType.WLMessageTypeOneTime, WLMessageDisplayLocation.WLMessageDisplayLocationHomeScreen, null, 
                app.getString(R.string.app_failed_to_start), new WLMessageCallback() {
            
            @Override
            public boolean activationRuleCheck(WLMessageDisplayLocation location) {
                return true;
            }
            
            @Override
            public void dismissed(WLMessageDisplayLocation location) {
                WLMessageManager.getInstance().hideMessageFromHomeScreen();
            }
        }, null, null);
      
        // Same one-time home-screen pattern; shown for EM_NoAppForAction.
        m_noAppForActionMessage = new WLMessage(this.getClass().getName(), null, null, 
                WLMessageType.WLMessageTypeOneTime, WLMessageDisplayLocation.WLMessageDisplayLocationHomeScreen, null,
                app.getString(R.string.no_app_for_action), new WLMessageCallback() {
            
            @Override
            public boolean activationRuleCheck(WLMessageDisplayLocation location) {
                return true;
            }
            
            @Override
            public void dismissed(WLMessageDisplayLocation location) {
                WLMessageManager.getInstance().hideMessageFromHomeScreen();
            }
        }, null, null);

        // Shown for EM_NoDialerApp.
        m_noDialerAppMessage = new WLMessage(this.getClass().getName(), null, null, 
                WLMessageType.WLMessageTypeOneTime, WLMessageDisplayLocation.WLMessageDisplayLocationHomeScreen, null,
                app.getString(R.string.no_dialer_app), new WLMessageCallback() {
                    
            @Override
            public boolean activationRuleCheck(WLMessageDisplayLocation location) {
                return true;
            }
                    
            @Override
            public void dismissed(WLMessageDisplayLocation location) {
                WLMessageManager.getInstance().hideMessageFromHomeScreen();
            }
        }, null, null);

        // Shown for EM_FeatureNotAvailable, using the dd_feature_not_available text.
        m_featureNotAvailableMessage = new WLMessage(this.getClass().getName(), null, null, 
                WLMessageType.WLMessageTypeOneTime, WLMessageDisplayLocation.WLMessageDisplayLocationHomeScreen, null,
                app.getString(R.string.dd_feature_not_available), new WLMessageCallback() {
                    
            @Override
            public boolean activationRuleCheck(WLMessageDisplayLocation location) {
                return true;
            }
                    
            @Override
            public void dismissed(WLMessageDisplayLocation location) {
                WLMessageManager.getInstance().hideMessageFromHomeScreen();
            }
        }, null, null);

        // Uses the application context, the main handler and the shared presenter; it must exist
        // before the monitor, the phone call manager and the plugins below that take it.
        m_hostHandle = new WLHostHandle(app.getApplicationContext(), m_handler, m_webViewPresenter);
        m_bluetoothManager = new WLBluetoothManager(app.getApplicationContext());
        
        m_installedAppMonitor = new InstalledAppsMonitor(m_hostHandle);
        // Monitoring starts with the app manager object before m_appManager.init is called further
        // down.
        m_installedAppMonitor.startMonitoring(m_appManager);
        
        m_phoneCallManager = new WLPhoneCallManager(m_hostHandle);
        
        // Routes catalog handler commands to the WEBLINK singleton; sendCommand returns the flag
        // that singleton reports.
        m_appCatalogHandler.setConnection(new IWLOutputConnection() {
            @Override
            public boolean sendCommand(Command cmd) {
                return WEBLINK.getInstance().sendCommand(cmd);
            }
        });
        
        // Construction only; the plugins reach PluginManager through the registerPlugin calls
        // below.
        m_standardWLHostPlugin = new StandardWLHostPlugin(m_hostHandle);
        m_textToSpeechPlugin = new TextToSpeechPlugin(m_hostHandle);
        m_scaleInjectPlugin = new ScaleInjectPlugin(m_hostHandle);
        m_notificationsPlugin = new NotificationsPlugin(m_hostHandle);
        m_vehicleDataPlugin = new VehicleDataPlugin(m_hostHandle);
        m_speechRecognitionPlugin = new SpeechRecognitionPlugin(m_hostHandle);
        m_mediaPlayerPlugin = new MediaPlayerPlugin(m_hostHandle);
        m_audioJavascriptPlugin = new AudioPlugin(m_hostHandle);
        m_videoPlugin = new VideoPlayerPlugin(m_hostHandle);
        m_browserPlugin = new BrowserPlugin(m_hostHandle);
        m_dynamicNotificationsPlugin = new DynamicNotificationsPlugin(m_hostHandle);
        m_httpRequestsPlugin = new HttpRequestsPlugin(m_hostHandle);
        // This and the SDL plugin wrapper are the plugins built without the host handle.
        m_driverDistractionPlugin = new DriverDistractionPlugin();
        m_analyticsPlugin = new AnalyticsPlugin(m_hostHandle);
        m_appsManagerPlugin = new AppsManagerPlugin(m_hostHandle);
        m_sdlPluginWrapper = new SdlPluginWrapper();

        // Registers fifteen plugins, all before m_pluginManager.init is called.
        m_pluginManager.registerPlugin(m_scaleInjectPlugin);
        m_pluginManager.registerPlugin(m_standardWLHostPlugin);
        m_pluginManager.registerPlugin(m_textToSpeechPlugin);
        m_pluginManager.registerPlugin(m_vehicleDataPlugin);
        m_pluginManager.registerPlugin(m_notificationsPlugin);
        m_pluginManager.registerPlugin(m_speechRecognitionPlugin);
        m_pluginManager.registerPlugin(m_mediaPlayerPlugin);
        m_pluginManager.registerPlugin(m_audioJavascriptPlugin);
        m_pluginManager.registerPlugin(m_videoPlugin);
        m_pluginManager.registerPlugin(m_dynamicNotificationsPlugin);
        m_pluginManager.registerPlugin(m_httpRequestsPlugin);
        m_pluginManager.registerPlugin(m_driverDistractionPlugin);
        m_pluginManager.registerPlugin(m_sdlPluginWrapper);
        m_pluginManager.registerPlugin(m_analyticsPlugin);
        m_pluginManager.registerPlugin(m_appsManagerPlugin);
        
        // Managers are initialized only after every plugin is registered, and the web view manager
        // after the app manager it receives.
        m_bluetoothManager.init();
        m_accountManager.init();
        m_appManager.init(m_app.getApplicationContext(), new WLAndroidFileSystem());
        m_webViewManager.init(m_app.getApplicationContext(), m_systemAppManager, m_appManager, m_webViewPresenter);
        // Routes web view events to the inner notification class, which forwards lifecycle events
        // to the plugin manager.
        m_webViewManager.setNotification(new WebViewManagerNotification());
        // Home-screen popups are drawn through the shared web view presenter.
        WLMessageManager.getInstance().setHomeScreenPopupPresenter(new WLHomeScreenPopupPresenter(m_webViewPresenter));
        // Called after every registerPlugin call, so init covers all fifteen plugins.
        m_pluginManager.init();
        m_wifiAdapterManager = new WLWifiAdapterManager();
        m_wifiAdapterManager.init();

        // Decided from whatever catalog is loaded at this point; onAppsLoaded repeats the check
        // when the catalog changes.
        tryToStartCastService();
        // Set last, so if anything above throws, terminate stays a no-op.
        m_isInitialized = true;
    }
    
    /**
     * Stops the cast service first, then web views, plugins, accounts and apps, then the monitor;
     * the singleton stays alive and init can run again.
     */
    public void terminate() {
        if (m_isInitialized) {
            stopWLCastService();
            m_webViewManager.terminate();
            m_pluginManager.terminate();
            m_accountManager.terminate();
            m_appManager.terminate();
            m_installedAppMonitor.stopMonitoring();
            m_isInitialized = false;
        }
    }
    
    public Application getApplication() {
        return m_app;
    }
    
    public WLAppsManager getAppManager() {
        return m_appManager;
    }
    
    /**
     * The web view manager itself serves as the input handler.
     */
    public IWLInputHandler getWLInputHandler() {
        return m_webViewManager;
    }
    
    public IWLAppCatalogHandler getWLAppCatalogHandler() {
        return m_appCatalogHandler;
    }
    
    public PluginManager getPluginManager() {
        return m_pluginManager;
    }
    
    public WLWebViewManager getWebviewManager() {
        return m_webViewManager;
    }

    public WLWebViewPresenter getWebViewPresenter() {
        return m_webViewPresenter;
    }

    public WLUserAccountManager getAccountManager() {
        return m_accountManager;
    }
    
    public WLGeoManager getWLGeoManager() {
        return m_geoManager;
    }
    
    public WLPhoneCallManager getPhoneCallManager() {
        return m_phoneCallManager;
    }

    public boolean isDebugMode() {
        return m_isDebugMode;
    }
    
    /**
     * Acts only once startWLCastService has created a manager; the reference is kept after a stop,
     * so a resume calls start on the last one created.
     */
    public void onAppResumed() {
        if (m_wlCastServiceManager != null) {
            m_wlCastServiceManager.startWLCastService();
        }
    }
    
    public WLHostAppMirroringManager getAppMirroringManager() {
        return m_appMirroringManager;
    }
    
    public WLClientActionRequestManager getClientActionRequestManager() {
        return m_clientActionRequestManager;
    }
    
    public SdlPluginWrapper getSdlPluginWrapper() {
        return m_sdlPluginWrapper;
    }

    public WLCastServiceManager getWLCastServiceManager() {
        return m_wlCastServiceManager;
    }

    /**
     * Shows an error message to the user. The message varies depending on the error code.
     *
     * @param  errorCode  The code of the error message
     */
    public void showErrorMessage(EErrorMessage errorCode) {
        // Switching on a null errorCode throws NullPointerException, as Java does for a switch on
        // a null enum. Each case shows nothing before init, because its popup is still null.
        switch (errorCode) {
        case EM_CastAppFailedToLoad:
            if (m_castFailedToStartErrorMessage != null) {
                WLMessageManager.getInstance().showMessageForHomeScreen(m_castFailedToStartErrorMessage);
            }
            break;
        case EM_AppNotInCatalog:
            if (m_appNotInCatalogErrorMessage != null) {
                WLMessageManager.getInstance().showMessageForHomeScreen(m_appNotInCatalogErrorMessage);
            }
            break;
        case EM_AppNotInstalled:
            if (m_appNotInstalledMessage != null) {
                WLMessageManager.getInstance().showMessageForHomeScreen(m_appNotInstalledMessage);
            }
            break;
        case EM_AppFailedToStart:
            if (m_appFailedToStartMessage != null) {
                WLMessageManager.getInstance().showMessageForHomeScreen(m_appFailedToStartMessage);
            }
            break;
        case EM_NoAppForAction:
            if (m_noAppForActionMessage != null) {
                WLMessageManager.getInstance().showMessageForHomeScreen(m_noAppForActionMessage);
            }
            break;
        case EM_NoDialerApp:
            if (m_noDialerAppMessage != null) {
                WLMessageManager.getInstance().showMessageForHomeScreen(m_noDialerAppMessage);
            }
            break;
        case EM_FeatureNotAvailable:
            if (m_featureNotAvailableMessage != null) {
                WLMessageManager.getInstance().showMessageForHomeScreen(m_featureNotAvailableMessage);
            }
            break;
        // All seven current constants have cases, so this branch is reached only if a constant is
        // added without one.
        default:
            MCSLogger.log(MCSLogger.eWarning, TAG, "showErrorMessage: Unrecognized error code: " + errorCode);
            break;
        }
    }
    
    public WLBluetoothManager getBluetoothManager() {
        return m_bluetoothManager;
    }
    
    /**
     * The apps plugin always hears about the load once init has run; the rest runs only if success
     * or isUpdated is true. For example, success=false with isUpdated=false only notifies the
     * plugin.
     */
    public void onAppsLoaded(boolean success, boolean isUpdated) {
        if (m_appsManagerPlugin != null) {
            m_appsManagerPlugin.onAppsChanged(isUpdated);
        }
        if (success || isUpdated) {
            // Pushes the freshly loaded catalog out through the catalog handler's connection.
            m_appCatalogHandler.onAppsChanged(m_appManager.getApplicationCatalog());
            // Running web apps are terminated on every accepted catalog change, but only once the
            // web view manager has been initialized.
            if (getWebviewManager().isInitialized()) {
                getWebviewManager().terminateRunningApps();
            }
            // Re-checks the new catalog, so adding or removing the last cast SDK app starts or
            // stops the service.
            tryToStartCastService();
            m_installedAppMonitor.checkCatalogApps();
            // A car screen that waits on the loading screen gets the home app.
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    // All three conditions must hold: the web view manager is initialized, no app
                    // is current, and the system screen is Loading.
                    if (m_webViewManager.isInitialized() && m_webViewManager.getCurrentAppID() == null
                            && m_systemAppManager.getCurrentScreen() == WLSystemWebAppManager.ESystemScreen.Loading) {
                        onClientConnected();
                    }
                }
            });
        }
    }

    /**
     * A head unit has connected (on the main thread): the car screen shows the home app, or the
     * loading screen until the catalog has loaded, and the auto-start apps are loaded.
     */
    public void onClientConnected() {
        // The web view manager is prepared before either screen is shown.
        m_webViewManager.prepare(null);
        WLApplication homeApp = m_appManager.getHomeApplication();
        if (homeApp != null) {
            m_webViewManager.showApplication(homeApp);
        } else {
            m_webViewManager.showLoading();
        }
        // Auto-start apps load in both branches, even when only the loading screen is shown.
        m_webViewManager.loadAutoStartApplications();
    }

    public WLWifiAdapterManager getWifiAdapterManager() {
        return m_wifiAdapterManager;
    }

    /**
     * Only stored here; readers use get480pCompatFlag.
     */
    public void set480pCompatFlag(boolean compat480p) {
        m_compat480p = compat480p;
    }

    public boolean get480pCompatFlag() {
        return m_compat480p;
    }

    public void setHostIsActive(boolean isActive) {
        m_isHostActive = isActive;
    }

    public boolean isHostActive() {
        return m_isHostActive;
    }

    /**
     * Scans the catalog and stops at the first cast SDK app. A catalog holding one such app starts
     * the service. An empty catalog stops it only if it was started before.
     */
    private void tryToStartCastService() {
        boolean startCast = false;
        for (WLApplication app : m_appManager.getApplicationCatalog()) {
            if (app.isCastSDKApp()) {
                startCast = true;
                break;
            }
        }

        if (startCast) {
            // Runs on every check that finds a cast app, so each call builds a fresh manager.
            startWLCastService();
        } else if (m_wlCastServiceStarted) {
            stopWLCastService();
            m_wlCastServiceStarted = false;
        }
    }

    /**
     * Builds a new manager from the application context and hands it to the mirroring manager, so
     * mirroring always holds the newest one.
     */
    private void startWLCastService() {
        m_wlCastServiceManager = new WLCastServiceManager(getApplication().getApplicationContext());
        m_wlCastServiceManager.startWLCastService();
        m_appMirroringManager.setWLCastServiceManager(m_wlCastServiceManager);
        m_wlCastServiceStarted = true;
    }

    /**
     * Keeps both the manager reference and m_wlCastServiceStarted; only tryToStartCastService
     * clears the flag.
     */
    private void stopWLCastService() {
        if (m_wlCastServiceManager != null) {
            m_wlCastServiceManager.stopWLCastService();
        }
    }

    public Handler getHandler() {
        return m_handler;
    }

    /**
     * Posts to the main handler, so the presenter runs on the UI thread whatever thread calls
     * this. The parameters are final so the anonymous Runnable can capture them.
     */
    public void presentChooser(final List<WLApplication> applicationList, final IChoiceReceiver receiver) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                m_webViewPresenter.presentChooser(applicationList, receiver);
            }
        });
    }

    /**
     * Only stored and returned here; this class never dispatches through it.
     */
    public void setEventDispatcher(IFSMEventDispatcher eventDispatcher) {
        m_eventDispatcher = eventDispatcher;
    }
    
    public IFSMEventDispatcher getEventDispatcher() {
        return m_eventDispatcher;
    }

    public StandardWLHostPlugin getStandardPlugin() {
        return m_standardWLHostPlugin;
    }

    public InstalledAppsMonitor getInstalledAppsMonitor() {
        return m_installedAppMonitor;
    }

    /**
     * Hands each web app's lifecycle to the plugins, shows a web app's errors on the system app,
     * and switches to the app that a page or the home button asks for: a web app on the car
     * screen, a native app on the phone.
     */
    private class WebViewManagerNotification implements IWebViewManagerNotification {
        /**
         * Ignored, as are started-loading, system-app activation and manual retry below.
         */
        @Override
        public void onWLWebViewManagerInitialized() {
        }

        @Override
        public void onWebAppInitialized(WLWebAppWrapper webAppWrapper) {
            m_pluginManager.onWebAppInitialized(webAppWrapper);
        }

        @Override
        public void onWebAppActivated(WLWebAppWrapper webAppWrapper) {
            m_pluginManager.onWebAppActivated(webAppWrapper);
        }

        @Override
        public void onWebAppDeactivated(WLWebAppWrapper webAppWrapper) {
            m_pluginManager.onWebAppDeactivated(webAppWrapper);
        }

        @Override
        public void onWebAppTerminated(WLWebAppWrapper webAppWrapper) {
            m_pluginManager.onWebAppTerminated(webAppWrapper);
        }

        @Override
        public void onWebAppStartedLoading(WLWebAppWrapper webAppWrapper) {
        }

        @Override
        public void onWebAppFinishedLoading(WLWebAppWrapper webAppWrapper) {
            // Plugins are notified first. The message manager hears only when the loaded app's id
            // equals the home app's id, so homeApp.getAppID() must not be null.
            m_pluginManager.onWebAppFinishedLoading(webAppWrapper);
            WLApplication homeApp = m_appManager.getHomeApplication();
            if (homeApp != null && homeApp.getAppID().equals(webAppWrapper.getAppID())) {
                WLMessageManager.getInstance().onHomeAppInitialized();
            }
        }

        @Override
        public void onWebAppLoadingFailed(WLWebAppWrapper webAppWrapper, int errorCode, String description) {
            // Loading failures and runtime errors are shown the same way, with the numeric code
            // turned into text, for example -2 becomes "-2".
            m_webViewManager.showWebAppError(String.valueOf(errorCode), description);
        }

        @Override
        public void onWebAppError(WLWebAppWrapper webAppWrapper, int errorCode, String description) {
            m_webViewManager.showWebAppError(String.valueOf(errorCode), description);
        }

        @Override
        public boolean onActivateAppRequest(WLApplication currentApp, WLApplication nextApp) {
            if (nextApp.isCastApp()) {
                // Mirroring asks for the user's consent, then launches the app.
                m_app.sendBroadcast(new Intent(WLTypes.LAUNCH_MIRRORED_APP_BROADCAST).setPackage(m_app.getPackageName())
                        .putExtra(WLTypes.LAUNCH_MIRRORED_APP_BROADCAST_EXTRA_APP_ID, nextApp.getAppID())
                        .putExtra(WLTypes.LAUNCH_MIRRORED_APP_BROADCAST_EXTRA_APP_URL, nextApp.getManifest().getStartURL()));
            } else if (nextApp.isNativeApp()) {
                // An app that cannot activate gets the not-installed popup; an activation attempt
                // that returns false gets the failed-to-start popup.
                if (!nextApp.canActivate()) {
                    showErrorMessage(EErrorMessage.EM_AppNotInstalled);
                } else if (!WLHostUtils.activateNativeApp(nextApp.getAppID(), nextApp.getManifest().getStartURL(), null)) {
                    showErrorMessage(EErrorMessage.EM_AppFailedToStart);
                }
            } else {
                // Anything that is neither a cast app nor a native app is shown as a web app on
                // the car screen.
                m_webViewManager.showApplication(nextApp);
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WLApplication application, String url) {
            // A link to an app that the catalog does not hold.
            if (url.startsWith(WLTypes.WEBLINK_SCHEME + "://")) {
                showErrorMessage(EErrorMessage.EM_AppNotInCatalog);
                return true;
            }
            return false;
        }

        @Override
        public void onActivatePrevAppRequest() {
            // Does nothing when the catalog has no home app.
            WLApplication homeApp = m_appManager.getHomeApplication();
            if (homeApp != null) {
                m_webViewManager.showApplication(homeApp);
            }
        }

        @Override
        public void onSystemAppActivated(WLSystemWebAppManager.ESystemScreen screen) {
        }

        @Override
        public void onManualRetryRequested() {
        }
    }
}
