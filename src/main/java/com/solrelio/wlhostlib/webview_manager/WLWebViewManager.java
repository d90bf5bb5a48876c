package com.solrelio.wlhostlib.webview_manager;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.WebViewResourceRequest;
import com.solrelio.weblink.core.EWLApplicationType;
import com.solrelio.wlhostlib.IWLInputHandler;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.apps_manager.WLApplication;
import com.solrelio.wlhostlib.apps_manager.WLAppsManager;
import com.solrelio.wlhostlib.webview_manager.WLWebAppController.EWebAppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manager that controls the different WLWebAppController instances and manages
 * the presentation order for them.
 */
public class WLWebViewManager implements WLWebAppController.IWebAppControllerDelegate, WLWebViewPresenter.IWebViewControllerNotification,
        WLSystemWebAppManager.ISystemAppNotification, IWLInputHandler {

    private final static String TAG = "WLWebViewManager";

    /** The container storing the recent applications IDs. */
    final List<String> m_recentApplications = new ArrayList<String>();

    /** Map used to store the WLWebAppController instances. */
    private final Map<String, WLWebAppController> m_applicationMap = new HashMap<String, WLWebAppController>();

    /** The WLWebAppController for the currently active application. */
    private WLWebAppController m_activeController;

    /** The WLWebAppController for the system application. */
    private WLWebAppController m_systemAppController = null;

    /** <code>true</code> if the Manager was initialized. */
    private boolean m_isInitialized = false;

    /** <code>true</code> if the system application was requested. */
    private boolean m_systemAppRequested = false;

    /** The notification implementation. */
    private IWebViewManagerNotification m_notification;

    /** The System App Controller for managing the system applications. */
    private WLSystemWebAppManager m_systemAppManager;

    /** Apps Manager instance. */
    private WLAppsManager m_appsManager;

    /** WebView Presenter - creates and manages the WLWebView instances. */
    private WLWebViewPresenter m_webViewPresenter;

    /**
     * The ID of the web app that is being currently loaded.
     */
    String m_loadingAppID = "";

    /**
     * Enumeration containing the unique WebView parameters that can be set to
     * this manager
     */
    public enum EWebViewParameter {
        MaxRecentApps
    }

    /**
     * Default value for the number of recent applications.
     */
    private final static int DEFAULT_RECENT_APP_STACK_SIZE = 5;

    /**
     * Configuration parameter that describes the maximum number of recent apps that are kept in the memory.
     */
    private final WLWebViewConfigParam<Integer> m_maxRecentApps = new WLWebViewConfigParam<Integer>(EWebViewParameter.MaxRecentApps.ordinal(),
            DEFAULT_RECENT_APP_STACK_SIZE);

    @Override
    public synchronized boolean onBackEvent() {
        return handleBackEvent();
    }

    @Override
    public synchronized boolean onForwardEvent() {
        return handleForwardEvent();
    }

    /**
     * Initializes the web view manager
     * 
     * @param context
     *            Android context
     * @param systemAppManager
     *            system application manager
     * @param applicationManager
     *            web applications manager
     * @param webViewPresenter
     *            WebView presenter
     * @throws IllegalArgumentException
     */
    public synchronized void init(Context context, WLSystemWebAppManager systemAppManager, WLAppsManager applicationManager,
            WLWebViewPresenter webViewPresenter) throws IllegalArgumentException {
        // A second init without a terminate in between is rejected.
        if (m_isInitialized) {
            throw new IllegalStateException("The Web View Manager is already initialized!");
        }

        m_systemAppManager = systemAppManager;
        m_appsManager = applicationManager;
        m_webViewPresenter = webViewPresenter;

        // The system app manager must be initialized before its controller is fetched below.
        m_systemAppManager.init(null, context, this);
        m_webViewPresenter.init(context, this);

        m_systemAppController = m_systemAppManager.getSystemAppController();

        // Set last, so if either init call throws, the manager stays uninitialized and every
        // guarded method keeps throwing IllegalStateException.
        m_isInitialized = true;

        MCSLogger.log(MCSLogger.eDebug, TAG, "init: Initialized!");
    }

    /**
     * Sets the specified parameter from the EWebViewParameter enum with the supplied value.
     *
     * @param param the parameter to set.
     * @param value the value to set the parameter to.
     * @throws IllegalArgumentException if the type of value doesn't match the expected data type for the param
     */
    public void setParam(EWebViewParameter param, Object value) throws IllegalArgumentException {
        if (param == EWebViewParameter.MaxRecentApps) {
            m_maxRecentApps.setValue(value);
        }
    }

    /**
     * Returns the maximum recent applications value.
     */
    int getMaxRecentApps() {
        // Clamped so the recent-apps stack always holds at least one entry. A configured value of
        // 0 or a negative value acts as 1, so hiding one recent-eligible app and then another
        // terminates the first.
        return Math.max(1, m_maxRecentApps.getValue());
    }

    /**
     * Determines whether the web view manager is initialized.
     * 
     * @return <code>true</code> if the manager is initialized
     */
    public synchronized boolean isInitialized() {
        return m_isInitialized;
    }

    /**
     * Sets the notification object.
     * 
     * @param notification
     *            to set
     */
    public synchronized void setNotification(IWebViewManagerNotification notification) {
        m_notification = notification;
    }

    /**
     * Helper function for preparing the web apps to be loaded - must be called before loading the web apps.
     * 
     * @param skinID
     *            skin ID
     * @throws IllegalStateException
     */
    public synchronized void prepare(String skinID) throws IllegalStateException {

        MCSLogger.log(MCSLogger.eDebug, TAG, "prepare: skin ID = %s!", skinID != null ? skinID : "null");

        // Check if the Web View Manager is initialized
        checkIsInitialized();

        // A null or blank skin falls back to "borealis"; any other value is trimmed, so " dark "
        // becomes "dark".
        if (skinID == null || skinID.trim().isEmpty()) {
            skinID = "borealis";
        } else {
            skinID = skinID.trim();
        }

        m_systemAppManager.prepareForSkin(skinID);

        // m_notification is used without a null check here, so setNotification must be called
        // before prepare.
        m_notification.onWLWebViewManagerInitialized();
    }

    /**
     * Loads the applications configured to be auto-started.
     * 
     * @throws IllegalStateException
     */
    public synchronized void loadAutoStartApplications() throws IllegalStateException {

        checkIsInitialized();

        // Auto-start apps are loaded and activated but not presented. m_loadingAppID is not set
        // for them, so onAppReadyToBePresented does not bring them to the top.
        List<String> appIDs = m_appsManager.getAutoStartAppIDs();

        for (String appID : appIDs) {
            WLApplication application = m_appsManager.getAppWithID(appID);
            loadApplication(application);
        }
    }

    /**
     * Displays the loading screen from the system web app.
     * 
     * @throws IllegalStateException
     */
    public synchronized void showLoading() throws IllegalStateException {

        MCSLogger.log(MCSLogger.eDebug, TAG, "showLoading()");

        // Check if the Web View Manager is initialized
        checkIsInitialized();

        // Make the system app the active controller.
        m_activeController = m_systemAppController;

        // Display the loading screen.
        m_systemAppManager.showLoading();

        // The system app becomes the active controller at once, but it is brought to front only in
        // onSystemAppReadyToBePresented, and only while this flag is set.
        m_systemAppRequested = true;
    }

    /**
     * Displays the system error from the system web app.
     * 
     * @param error
     * @param description
     * @param showReloadButton
     */
    public synchronized void showSystemError(String error, String description, boolean showReloadButton) throws IllegalArgumentException {

        MCSLogger.log(MCSLogger.eDebug, TAG, "showSystemError: error=%s, description=%s, showReloadButton=%b", error, description, showReloadButton);

        // Check if the Web View Manager is initialized
        checkIsInitialized();

        // Make the system app the active controller.
        m_activeController = m_systemAppController;

        // Display the system error.
        m_systemAppManager.showSystemError(error, description, showReloadButton);

        // Same pattern as showLoading: the active controller switches now and the view is fronted
        // when the system app reports ready.
        m_systemAppRequested = true;
    }

    /**
     * Displays the web app error on the loading web app.
     * 
     * @param error
     * @param description
     */
    public synchronized void showWebAppError(String error, String description) {

        MCSLogger.log(MCSLogger.eDebug, TAG, "showWebAppError()");

        // Check if the Web View Manager is initialized
        checkIsInitialized();

        // Make the system app the active controller.
        m_activeController = m_systemAppController;

        // Display the web app error.
        m_systemAppManager.showWebAppError(error, description);

        // Same pattern as showLoading; the error is shown by the system app, not by the loading
        // web app's own view.
        m_systemAppRequested = true;
    }

    /**
     * Loads if needed and shows web application.
     * 
     * @param application
     *            application to show
     * @throws IllegalStateException
     */
    public synchronized void showApplication(WLApplication application) throws IllegalStateException {

        MCSLogger.log(MCSLogger.eDebug, TAG, "showApplication: %s", application.getAppID());

        // Check if the Web View Manager is initialized
        checkIsInitialized();

        // A repeat request for the app that is still loading is ignored, so its controller is not
        // activated twice.
        if (m_loadingAppID.equals(application.getAppID())) {

            // Application is being loaded.
            MCSLogger.log(MCSLogger.eDebug, TAG, "showApplication: App %s already being loaded", application.getAppID());

        } else if (!isApplicationLoaded(application)) {

            // Application needs to be loaded.
            MCSLogger.log(MCSLogger.eDebug, TAG, "showApplication: App %s needs to be loaded", application.getAppID());
            // Recorded before loading so that the state and ready callbacks fired during
            // activation match this app and present it once it is ready.
            m_loadingAppID = application.getAppID();
            loadApplication(application);

        } else {

            // The application is already loaded. Bring it to the top.
            MCSLogger.log(MCSLogger.eDebug, TAG, "showApplication: App %s already loaded ; restoring application", application.getAppID());
            bringApplicationToTop(application);
        }
    }

    /**
     * Helper function for terminate all running apps.
     * 
     * @throws IllegalStateException
     */
    public void terminateRunningApps() throws IllegalStateException {

        checkIsInitialized();

        // Create an array containing the WLWebAppController instances.
        List<WLWebAppController> webAppControllers = new ArrayList<WLWebAppController>(m_applicationMap.values());

        // Process every Web App Controller
        for (WLWebAppController curController : webAppControllers) {

            final WLWebAppWrapper appWrapper = curController.getWrapper();

            if (appWrapper != null) {

                final WLApplication application = appWrapper.getApplication();

                if (application != null) {

                    // The home application is not terminated
                    if (!isHomeApp(application)) {
                        // The home app is matched by ID and kept running. Every other controller
                        // in the map is terminated and its web view released.
                        terminateApplication(application);
                    }

                } else {
                    MCSLogger.log(MCSLogger.eWarning, TAG, "Fail to get Application!");
                }
            } else {
                MCSLogger.log(MCSLogger.eWarning, TAG, "Fail to get AppWrapper!");
            }
        }
    }

    /**
     * Terminates all applications processes/pages.
     */
    public void terminate() throws IllegalStateException {

        checkIsInitialized();

        // Terminate running apps
        terminateRunningApps();

        // Only the flag is cleared, so init may be called again afterwards. The home app's
        // controller stays in the map.
        m_isInitialized = false;
    }

    /**
     * Determines whether the specified application is loaded.
     * 
     * @param application
     *            loaded
     * @return
     */
    synchronized boolean isApplicationLoaded(WLApplication application) {

        // Get the application ID
        String appID = application.getAppID();

        // Check if this app was already loaded
        boolean applicationLoaded = false;

        if (m_applicationMap.containsKey(appID)) {

            WLWebAppController controller = m_applicationMap.get(appID);

            // A controller that exists but is still NotLoaded or Loading counts as not loaded.
            // showApplication then calls loadApplication again, which reuses the mapped controller
            // and activates it again.
            applicationLoaded = (controller.getState() != EWebAppState.NotLoaded && controller.getState() != EWebAppState.Loading);

        }

        return applicationLoaded;
    }

    /**
     * Load web application by application.
     * 
     * @param application
     *            loaded
     */
    synchronized void loadApplication(WLApplication application) {
        String appID = application.getAppID();
        boolean isHome = isHomeApp(application);
        MCSLogger.log(MCSLogger.eInfo, TAG, "loadApplication: application = %s, isHome = %b", appID, isHome);

        WLWebAppController controller = null;

        // Check if the application is already loaded.
        if (!m_applicationMap.containsKey(appID)) {
            // Initialize the application.
            controller = initApplication(application);

            // Put in the map before activate, so callbacks raised during activation can find this
            // controller by app ID.
            m_applicationMap.put(application.getAppID(), controller);

            // Call the notification.
            if (m_notification != null) {
                m_notification.onWebAppInitialized(controller.getWrapper());
            }
        } else {
            controller = m_applicationMap.get(appID);
        }

        // Activate the Web Application
        controller.activate();

        MCSLogger.log(MCSLogger.eInfo, TAG, "loadApplication: Loading Application %s ...", appID);
    }

    /**
     * Init web application.
     * 
     * @param application
     *            loaded
     * @return controller for web application
     */
    protected WLWebAppController initApplication(WLApplication application) {

        MCSLogger.log(MCSLogger.eDebug, TAG, "initApplication: Creating controller for app %s", application.getAppID());

        // Create a web view.
        WLWebView webView = m_webViewPresenter.popWebView();

        // Create the wrapper for the current application.
        WLWebAppWrapper wrapper = new WLWebAppWrapper(webView);

        // Initialize the wrapper with the current application
        wrapper.initForApp(application);

        // Create a controller for the Web App.
        return new WLWebAppController(wrapper, this);
    }

    /**
     * Brings the application to the top.
     * 
     * @param application
     */
    synchronized void bringApplicationToTop(WLApplication application) {
        // Cleared so that a later onSystemAppReadyToBePresented does not pull the system app back
        // over this application.
        m_systemAppRequested = false;

        final String appID = application.getAppID();

        MCSLogger.log(MCSLogger.eInfo, TAG, "bringApplicationToTop: Application %s!", application.getAppID());

        // Get the controller
        WLWebAppController controller = m_applicationMap.get(appID);

        // Reference comparison. Calling this again for the app that is already active changes
        // nothing except clearing the system-app request.
        boolean isApplicationActive = (m_activeController == controller);

        final WLWebAppController previousActiveController = m_activeController;

        // If the current application is already active, do nothing
        if (!isApplicationActive) {

            // The app leaves the recent list while it is on top, so hiding the previous app
            // cannot evict it and hiding it again adds it once.
            m_recentApplications.remove(appID);

            // If the previous controller was the splash screen or system screen,
            // hide it.
            if (previousActiveController == m_systemAppController) {
                MCSLogger.log(MCSLogger.eInfo, TAG, "bringApplicationToTop: Hiding system application!");

                // Hide the System App.
                m_webViewPresenter.sendWebViewToBack(m_systemAppController.getWrapper().getWebView());
                // The system app is hidden directly instead of through hideApplication, so it
                // never enters the recent list and is never terminated by the size limit.
                m_systemAppController.deactivate();

                // Notify the controller that was sent to back.
                m_systemAppController.onWebViewSentToBack();

            } else if (previousActiveController != null) {

                // If the last active application was not the system application,
                // hide it.
                if (previousActiveController != m_systemAppController) {

                    MCSLogger.log(MCSLogger.eInfo, TAG, "bringApplicationToTop: Hiding previous application %s",
                            previousActiveController.getWrapper().getAppID());

                    // hideApplication can terminate the oldest recent app when the limit is
                    // exceeded. This happens before the new app is fronted.
                    hideApplication(previousActiveController.getWrapper().getApplication());

                }
            }

            // Get the web view from the wrapper.
            WLWebView view = controller.getWrapper().getWebView();

            // Bring the web view above all the others.
            m_webViewPresenter.bringWebViewToFront(view);

            // Store the active controller.
            m_activeController = controller;

            // Called after m_activeController is updated, so callbacks triggered from here already
            // see this controller as active.
            controller.onWebViewBroughtToTop();

            MCSLogger.log(MCSLogger.eInfo, TAG, "bringApplicationToTop: Application %s is the top application in the View Stack!", application.getAppID());

            // Notify that the application was activated.
            if (m_notification != null) {
                // Sent only when the active app actually changed.
                m_notification.onWebAppActivated(m_activeController.getWrapper());
            }

        } else {
            MCSLogger.log(MCSLogger.eInfo, TAG, "bringApplicationToTop: Application %s is already active!", application.getAppID());
        }

    }

    /**
     * Hides the specified application.
     * 
     * @param application
     *            to hide
     */
    synchronized void hideApplication(WLApplication application) {

        MCSLogger.log(MCSLogger.eInfo, TAG, "hideApplication: application = %s", application.getAppID());

        String appID = application.getAppID();

        // Check if the application is active.
        if (m_applicationMap.containsKey(appID)) {

            WLWebAppController controller = m_applicationMap.get(appID);

            // The controller is deactivated before its view is sent to back, and both happen
            // before the deactivation notification.
            controller.deactivate();

            sendApplicationToBack(application);

            MCSLogger.log(MCSLogger.eInfo, TAG, "hideApplication: application %s deactivated!", application.getAppID());

            // Notify that the application was deactivated.
            if (m_notification != null) {
                m_notification.onWebAppDeactivated(controller.getWrapper());
            }

            WLApplication hiddenApp = controller.getWrapper().getApplication();

            // Home and auto-start apps are excluded by shouldAddToRecentApps, so they are never
            // evicted by the recent-apps limit.
            if (hiddenApp != null && shouldAddToRecentApps(hiddenApp)) {

                // Applications that are in the recent apps stack need to be kept in the
                // WebView stack
                MCSLogger.log(MCSLogger.eInfo, TAG, "hideApplication: Application %s can be a recent app!", hiddenApp.getAppID());

                // Apps that can run in the background are never put on the recent list, so the
                // size limit never terminates them.
                if (!hiddenApp.getManifest().canRunInBackground()) {

                    m_recentApplications.add(appID);

                    if (m_recentApplications.size() > getMaxRecentApps()) {

                        // Index 0 is the oldest entry because hidden apps are appended at the end.
                        // With the default of 5, the sixth hidden app makes the size 6, which is
                        // more than 5, so the oldest one is terminated and the size drops back to
                        // 5.
                        String appToRemoveID = m_recentApplications.get(0);

                        WLApplication appToRemove = m_appsManager.getAppWithID(appToRemoveID);

                        MCSLogger.log(MCSLogger.eInfo, TAG, "hideApplication: Too many recent applications ; will terminate %s", appToRemove.getAppID());

                        // terminateApplication removes the ID from m_recentApplications, which
                        // keeps the list within the limit after this add.
                        terminateApplication(appToRemove);
                    }

                }
            }

        } else {
            // Also reached for apps that were never loaded. Nothing is deactivated or added to the
            // recent list.
            MCSLogger.log(MCSLogger.eWarning, TAG, "hideApplication: application %s not active!", application.getAppID());
        }

    }

    /**
     * Sends the application to back.
     * 
     * @param application
     */
    synchronized void sendApplicationToBack(WLApplication application) {

        MCSLogger.log(MCSLogger.eDebug, TAG, "sendApplicationToBack: application %s", application.getAppID());

        String appID = application.getAppID();

        if (m_applicationMap.containsKey(appID)) {

            WLWebAppController controller = m_applicationMap.get(appID);

            // Send the web view to back.
            m_webViewPresenter.sendWebViewToBack(controller.getWrapper().getWebView());

            // Done after the presenter has moved the view, so the controller is notified of a
            // change already made.
            controller.onWebViewSentToBack();

            MCSLogger.log(MCSLogger.eDebug, TAG, "sendApplicationToBack: application %s is last in the View Stack!", application.getAppID());
        }
    }

    /**
     * Determines whether the application should be added to the recent apps.
     * 
     * @param application
     * @return
     */
    protected synchronized boolean shouldAddToRecentApps(WLApplication application) {

        // Home application is never added in recent apps
        if (isHomeApp(application)) {
            return false;
        }

        List<String> autoStarts = m_appsManager.getAutoStartAppIDs();
        // Auto-start IDs are read on every call, so changes in the apps manager apply to the next
        // hide.
        boolean isAutoStart = autoStarts.contains(application.getAppID());

        // Auto-start applications are never added in recent apps
        return !isAutoStart;
    }

    /**
     * Checks if the Web View Manager is initialized.
     * 
     * @throws IllegalStateException.
     */
    synchronized void checkIsInitialized() throws IllegalStateException {
        // Check to make sure that the WebViewManager is initialized
        if (!m_isInitialized) {
            throw new IllegalStateException("The Web View Manager is not initialized!");
        }
    }

    /**
     * Returns the ID of the current app or <code>null</code>.
     * 
     * @return app ID
     */
    public synchronized String getCurrentAppID() {
        // Returns null until some controller has been made active.
        return m_activeController == null ? null : m_activeController.getWrapper().getAppID();
    }

    /**
     * Returns the ID of the app that is being loaded.
     * 
     * @return app ID
     */
    synchronized String getLoadingAppID() {
        return m_loadingAppID;
    }

    @Override
    public synchronized void onAppStateChanged(WLApplication application, EWebAppState oldState, EWebAppState newState) {

        MCSLogger.log(MCSLogger.eDebug, TAG, "onAppStateChanged: Application %s changed state from %s to %s!", application.getAppID(), oldState.toString(),
                newState.toString());

        // Find the controller
        WLWebAppController controller = m_applicationMap.get(application.getAppID());

        // State changes are reported only for the app currently being loaded; changes in other
        // apps are ignored here.
        if (application.getAppID().equals(m_loadingAppID)) {
            if (m_notification != null) {
                if (newState == EWebAppState.Loading) {
                    m_notification.onWebAppStartedLoading(controller.getWrapper());
                } else if (newState == EWebAppState.FinishedLoading) {
                    m_notification.onWebAppFinishedLoading(controller.getWrapper());
                }
            }
        }
    }

    @Override
    public synchronized boolean shouldOverrideUrlLoading(WLApplication application, WebViewResourceRequest request) {
        MCSLogger.log(MCSLogger.eDebug, TAG, "shouldOverrideUrlLoading: URL: " + request.getUrl());

        // Check if the URI can be associated with an application
        WLApplication requestedApplication = m_appsManager.getAppFromUri(request.getUrl());

        if (requestedApplication != null) {
            // Notify the Host that it should activate an app (and let the Host implementation activate the app)
            if (m_notification != null) {
                // The host decides whether the URL is consumed; its answer is returned unchanged.
                return m_notification.onActivateAppRequest(application, requestedApplication);

            } else if (requestedApplication.getAppType() == EWLApplicationType.WLAT_WebApp) {
                // No Host Notification - Activate the web app
                showApplication(requestedApplication);
                return true;
            }
        }

        // m_notification is dereferenced here, so a notification must be set for URLs that do not
        // map to an app.
        return m_notification.shouldOverrideUrlLoading(application, request.getUrl());
    }

    @Override
    public synchronized void onAppReadyToBePresented(WLApplication application) {
        MCSLogger.log(MCSLogger.eDebug, TAG, "onAppReadyToBePresented: %s", application.getAppID());

        // Only the app recorded as loading is presented. Apps that become ready later, such as
        // auto-start apps, stay behind.
        if (m_loadingAppID.equals(application.getAppID())) {
            // Bring the application to the top
            bringApplicationToTop(application);
            // Cleared only after presenting, so a showApplication call for this app made during
            // loading is ignored until now.
            m_loadingAppID = "";
            m_systemAppRequested = false;
        }
    }

    @Override
    public void onErrorReceived(WLApplication application, int errorCode, String description) {
        MCSLogger.log(MCSLogger.eWarning, TAG, "onErrorReceived: app=%s, errorCode=%d, description=%s", application.getAppID(), errorCode, description);

        // Find the controller
        WLWebAppController controller = m_applicationMap.get(application.getAppID());

        if (m_notification != null) {
            // An error during loading is reported as a load failure; any other error is reported
            // as a runtime error.
            if (m_loadingAppID.equals(application.getAppID())) {
                m_notification.onWebAppLoadingFailed(controller.getWrapper(), errorCode, description);
                // The failed app is no longer loading, so showing it again loads it anew.
                m_loadingAppID = "";

            } else {
                m_notification.onWebAppError(controller.getWrapper(), errorCode, description);

            }

            // Termination happens only when a notification is set. The map entry is removed, so
            // the next showApplication creates a new controller.
            terminateApplication(application);
        }
    }

    @Override
    public void onBackButtonPressed() {
        MCSLogger.log(MCSLogger.eDebug, TAG, "onBackButtonPressed");

        // When the active web view has no history to go back to, the host is asked to switch to
        // the previous app.
        if (!handleBackEvent()) {

            // The current web app cannot go back, signal that an activate prev app is requested.
            m_notification.onActivatePrevAppRequest();
        }
    }

    @Override
    public void onHomeButtonPressed() {
        MCSLogger.log(MCSLogger.eDebug, TAG, "onBackButtonPressed");

        // No active controller, or the system app without an application, cannot request home.
        if (m_activeController == null || m_activeController.getWrapper().getApplication() == null) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "Missing sender application when handling home button press");
            return;
        }

        WLApplication currentApplication = m_activeController.getWrapper().getApplication();
        WLApplication homeApplication = WLHost.getInstance().getAppManager().getHomeApplication();

        if (homeApplication != null) {
            // The home switch is left to the host, which receives both the current and the home
            // application.
            m_notification.onActivateAppRequest(currentApplication, homeApplication);
        } else {
            MCSLogger.log(MCSLogger.eWarning, TAG, "Missing home application when handling home button press");
        }
    }

    @Override
    public synchronized void onSystemAppReadyToBePresented() {

        // Bring the System App to the top
        if (m_systemAppRequested) {

            // Get the web view from the wrapper.
            WLWebView view = m_systemAppController.getWrapper().getWebView();

            // Bring the web view above all the others.
            m_webViewPresenter.bringWebViewToFront(view);

            // Store the active controller.
            m_activeController = m_systemAppController;

            // activate is called after the view is fronted and m_activeController is set, matching
            // the order in bringApplicationToTop.
            m_systemAppController.activate();

            m_systemAppController.onWebViewBroughtToTop();

            if (m_notification != null) {
                // The current screen is reported, so the host can tell loading, system error and
                // web app error apart.
                m_notification.onSystemAppActivated(m_systemAppManager.getCurrentScreen());
            }

            // Cleared so that further ready notifications from the system app do not re-front it.
            m_systemAppRequested = false;
        }
    }

    /**
     * Forwards the onActivateAppRequest call to the host.
     * 
     * @param currentApp
     *            current application
     * @param nextApp
     *            application to activate
     * 
     */
    @Override
    public boolean onActivateAppRequest(WLApplication currentApp, WLApplication nextApp) {
        // m_notification is used without a null check; a notification must be set before the
        // system app raises this request.
        return m_notification.onActivateAppRequest(currentApp, nextApp);
    }

    /**
     * Forwards the onManualRetryRequested call from WLSystemWebAppManager to the host.
     */
    @Override
    public void onManualRetryRequested() {
        m_notification.onManualRetryRequested();
    }

    public Handler getHandler() {
        return WLHost.getInstance().getHandler();
    }

    public ViewGroup getRootView() {
        return m_webViewPresenter.getRootView();
    }

    /**
     * Determines whether the specified application is the home application.
     *
     * @param application the application
     *
     * @return <code>true</code> if it is the home application
     */
    private boolean isHomeApp(WLApplication application) {
        WLApplication homeApp = m_appsManager.getHomeApplication();

        // Compared by ID. When no home app is configured, no app counts as home.
        return homeApp != null && homeApp.getAppID().equals(application.getAppID());
    }

    /**
     * Executes the WebView.goForward command on current web app.
     *
     * @return <code>true</code> in case there is a forward page and the request could be processed.
     * @throws IllegalStateException
     */
    private boolean handleForwardEvent() throws IllegalStateException {

        MCSLogger.log(MCSLogger.eDebug, TAG, "handleForwardEvent");

        // Check to make sure that the Manager is initialized
        checkIsInitialized();

        // Make sure we have an active application that is not also a system app
        if (m_activeController != null && m_activeController != m_systemAppController) {

            WLWebAppWrapper wrapper = m_activeController.getWrapper();
            WLApplication app = wrapper.getApplication();

            // The home app never navigates its history, so forward from home always returns false.
            if (!isHomeApp(app)) {

                WLWebView webView = wrapper.getWebView();

                // Returns false when there is no forward history, so the caller can handle the
                // event another way.
                if (webView.canGoForward()) {

                    MCSLogger.log(MCSLogger.eDebug, TAG, "The current Web App can handle the Go Forward request");

                    // Navigate forward in the web view history
                    webView.goForward();

                    // Skip activating the previous app, current app has forward page to navigate
                    return true;

                } else {

                    MCSLogger.log(MCSLogger.eDebug, TAG, "The current Web App can not handle the Go Forward request");

                }
            }
        }

        // Defaults to false if either we don't have an active application or we can't navigate
        // forward in the current application (history)
        return false;
    }

    /**
     * Executes the WebView.goBack command on current web app.
     *
     * @return <code>true</code> in case there is a previous page and the request could be processed.
     * @throws IllegalStateException
     */
    private boolean handleBackEvent() throws IllegalStateException {

        MCSLogger.log(MCSLogger.eDebug, TAG, "handleBackEvent");

        // Check to make sure that the Manager is initialized
        checkIsInitialized();

        // Make sure we have an active application that is not also a system app
        if (m_activeController != null && m_activeController != m_systemAppController) {

            WLWebAppWrapper wrapper = m_activeController.getWrapper();
            WLApplication app = wrapper.getApplication();

            // The home app never navigates its history, so back from home always returns false and
            // onBackButtonPressed asks for the previous app.
            if (!isHomeApp(app)) {

                WLWebView webView = wrapper.getWebView();

                if (webView.canGoBack()) {

                    MCSLogger.log(MCSLogger.eDebug, TAG, "The current Web App can handle the Go Back request");

                    webView.goBack();

                    // Skip activating the previous app, current app has previous page to navigate
                    return true;

                } else {

                    MCSLogger.log(MCSLogger.eDebug, TAG, "The current Web App can not handle the Go Back request");

                }
            }
        }

        // Defaults to false if either we don't have an active application or we can't navigate
        // back in the current application (history)
        return false;
    }

    /**
     * Closes the specified application.
     *
     * @param application to be closed
     */
    private synchronized void terminateApplication(WLApplication application) {
        // Remove the application from recent application list

        m_recentApplications.remove(application.getAppID());

        // Destroy the Web App (ie. reset as if the process got killed)
        WLWebAppController controller = m_applicationMap.get(application.getAppID());
        // An app without a controller is only dropped from the recent list; calling this twice for
        // the same app does nothing the second time.
        if (controller != null) {
            controller.terminate();

            if (m_notification != null) {
                // Notified before the web view is released, so the wrapper still refers to its
                // view.
                m_notification.onWebAppTerminated(controller.getWrapper());
            }

            m_webViewPresenter.releaseWebView(controller.getWrapper().getWebView());
            // The map entry is removed last; isApplicationLoaded then returns false for this app,
            // so showing it again reloads it.
            m_applicationMap.remove(application.getAppID());
        }
    }
}
