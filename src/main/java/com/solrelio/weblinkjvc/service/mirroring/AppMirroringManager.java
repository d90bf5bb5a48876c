/*
 * Runs a screen-mirroring session for a connected WebLink client. startAppMirroring checks
 * optional permissions and the driver-distraction level. It then starts a MediaProjection whose
 * callbacks run on a dedicated LooperThread, shows the mirror, control-bar and loading overlays,
 * and has updateCaptureDisplay size a VirtualDisplay that renders into a Surface built from the
 * mirror overlay's texture. A phone orientation can be forced by adding an invisible full-screen
 * window with a requested screenOrientation; main-thread retries run until onConfigurationChanged
 * confirms the change. Touch input goes through a HID handler picked from the client's
 * pointing-device capability and is paused while any popup overlay shows. App-change,
 * accessibility, notification-listener, restriction-level and projection-stop callbacks can all
 * end the session through stopAppMirroring.
 */
package com.solrelio.weblinkjvc.service.mirroring;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.IWebLinkConnection;
import com.solrelio.weblink.core.WLClientFeatures;
import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.ICommandHandler;
import com.solrelio.weblink.core.commandhandling.hid.HIDRequestProperties;
import com.solrelio.weblink.core.commandhandling.hid.HIDStatusCommand;
import com.solrelio.weblink.core.driverdistration.EDriverRestrictionLevel;
import com.solrelio.weblink.driverdistraction.DriverDistractionManager_Private;
import com.solrelio.weblink.service.interfaces.IAnalyticsManager;
import com.solrelio.weblink.service.interfaces.IPermissionManager;
import com.solrelio.weblink.service.interfaces.IPermissionResultReceiver;
import com.solrelio.weblink.service.interfaces.IWLAccessibilityService;
import com.solrelio.weblink.service.interfaces.IWLNLServiceNotification;
import com.solrelio.weblink.service.interfaces.IWLNotificationListenerService;
import com.solrelio.weblink.service.interfaces.IWLServicePrivateNotification;
import com.solrelio.weblink.service.interfaces.WLServiceSettings;
import com.solrelio.weblink.utils.AppUtils;
import com.solrelio.weblink.utils.WLResolutionUtils;
import com.solrelio.weblinkjvc.service.IOverlayManager;
import com.solrelio.weblinkjvc.service.R;
import com.solrelio.weblinkjvc.service.TextureCreator;
import com.solrelio.weblinkjvc.service.WLDialog;
import com.solrelio.weblinkjvc.service.WLServiceAppInfo;
import com.solrelio.weblinkjvc.service.WLServiceAppManager;
import com.solrelio.weblinkjvc.service.hid.HIDRemoteMultiTouchHandler;
import com.solrelio.weblinkjvc.service.hid.HIDRemoteSingleTouchHandler;
import com.solrelio.weblinkjvc.service.hid.IHIDRemotePointingDeviceHandler;
import com.solrelio.weblinkjvc.service.hid.IHIDRemotePointingDeviceNotification;
import com.solrelio.weblinkjvc.service.popups.IPopupOverlayNotificationReceiver;
import com.solrelio.weblinkjvc.service.popups.PopupOverlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extending VirtualDisplay.Callback lets the virtual display created in updateCaptureDisplay
 * report onPaused and onResumed straight to this manager. The interfaces add app-change callbacks
 * from the app detector, rotation reports from the mirror overlay, and popup shown/dismissed
 * events that gate HID input.
 */
public class AppMirroringManager extends VirtualDisplay.Callback implements IAppDetectorNotification, MirrorOverlay.IOrientationChangeListener, IPopupOverlayNotificationReceiver {
    private final static String TAG = "AppMirroringManager";

    /**
     * Delay before the "notification received" popup is dismissed automatically by
     * m_dismissNotificationPostedPopupRunnable; re-showing the popup restarts this countdown.
     */
    private final static long NOTIFICATION_POPUP_DISMISS_TIMEOUT_MS = 8000;
    /**
     * Delay before SideBarUpdateTimerTask hides the control-bar side bar; startTimer and
     * resetTimer both schedule with it.
     */
    private static final long SIDEBAR_OVERLAY_HIDE_TIMEOUR_MS = 5000;
    /**
     * Client manufacturer string that selects the alternate control-bar layout, button images,
     * popup layout and the clamped aspect-ratio fitting in makeRectWithAspectRatioInsideRect.
     */
    private static final String MANUFACTURER_NAME_MULTILASER = "ATC";
    /**
     * Upper bound for the loading overlay after start: if neither the requested app nor the
     * launcher is detected, it is hidden after this many milliseconds anyway.
     */
    private static final int LOADING_OVERLAY_DISPLAY_TIMEOUT = 5000;
    /**
     * Delay between confirming the awaited app or forced orientation and actually hiding the
     * loading overlay, via hideLoadingOverlay.
     */
    private static final int LOADING_OVERLAY_HIDE_TIME = 1500;

    private MediaProjectionManager m_projectionManager;
    /**
     * Non-null for exactly as long as a projection session exists; isAppMirroringStarted tests
     * only this field, so every "is running" check in the class depends on it being cleared in
     * stopAppMirroring.
     */
    private MediaProjection m_mediaProjection;
    private MirrorOverlay m_mirrorOverlay;
    /**
     * Surface currently handed to the virtual display; updateCaptureDisplay replaces it on each
     * call and releases the previous one only after the display has switched.
     */
    private Surface m_mirrorSurface;
    /**
     * Created lazily on the first successful updateCaptureDisplay of a session and released, then
     * nulled, in stopAppMirroring.
     */
    private VirtualDisplay m_virtualDisplay;
    /**
     * Set at start when a specific requested app must appear before the loading overlay goes away;
     * cleared when onCurrentApplicationChanged sees that app, by the hide-loading runnable, or by
     * stopAppMirroring.
     */
    private boolean m_waitForMirroredAppToLaunch;
    /**
     * Generic-app counterpart of the flag above: the wait ends when any launcher package becomes
     * current after the simulated Home press.
     */
    private boolean m_waitForTheLauncher;
    private PopupOverlay m_overlayPermissionDialog;
    private PopupOverlay m_accessibilityPermissionDialog;
    private PopupOverlay m_notificationAccessPermissionDialog;
    private PopupOverlay m_driverDistractionDialog;
    private PopupOverlay m_notificationPostedPopup;
    private PopupOverlay m_genericErrorOverlay;

    private IAnalyticsManager m_analyticsManager;
    /**
     * Null until the first start, which picks OM_LockLandscape; stopAppMirroring does not reset
     * it, so the mode chosen with the orientation button carries over to the next session.
     */
    EOrientationMode m_currentOrientationMode = null;
    private final IOverlayManager m_overlayManager;
    private final Context m_context;
    private final TextureCreator m_textureCreator;
    private final WLServiceAppManager m_serviceAppManager;
    private Display m_defaultDisplay;
    private WindowManager m_windowManager;
    private EScreenStretchMode m_screenStretchMode;
    /**
     * Set by onPaused on the projection thread and cleared by the delayed check in
     * updateCaptureDisplay, which then sends the resumed notification.
     */
    private boolean m_isMirroringPaused;
    /**
     * Derived from the restriction level and the requested app's maximum level; when true during a
     * session the driver-distraction popup is shown and its OK button ends mirroring.
     */
    private boolean m_shouldRestrictProjection;
    /**
     * True from DRL_MINOR upward; applied through the accessibility service's
     * blockKeyboard/allowKeyboard whenever the level changes, the session starts or the service
     * changes.
     */
    private boolean m_shouldRestrictKeyboard;
    private WLServiceAppInfo m_requestedApp;
    private String m_requestedAppParams;
    private ControlBarOverlay m_controlBarOverlay;
    private MirrorLoadingOverlay m_loadingOverlay;

    private boolean m_isWebLinkLauncherAppActive;
    private IWLNLServiceNotification m_nlServiceNotification;
    private IWLNotificationListenerService m_notificationListenerService;
    /**
     * Cleared in stopAppMirroring and handed out live by getNotifications; nothing else in this
     * class reads or fills it.
     */
    private List<String> m_notifications;
    private IWebLinkConnection m_wlConnection;
    private boolean m_isKeyboardRequested;
    /**
     * Accessibility services keyed by their own service ID; only the entry for
     * WLAccessibilityNoTouchService counts as active (see getActiveAccessibilityService).
     */
    private final Map<String, IWLAccessibilityService> m_accessibilityServiceMap;
    /**
     * Listener set, touched only while holding this instance's monitor; duplicates collapse
     * because it is a set.
     */
    private Set<IMirroringStateNotification> m_mirroringStateNotifications = new HashSet<>();
    /**
     * Last client size passed to onClientConnected; both start at 0, so the first connection
     * always counts as a size change.
     */
    private int m_clientWidth;
    private int m_clientHeight;
    private String m_manufacturer;
    /**
     * Request codes from the permission manager; -1 means none was obtained, and a check with -1
     * never blocks a start.
     */
    private int m_overlayPermissionRequestCode = -1;
    private int m_accessibilityPermissionRequestCode = -1;
    private int m_notificationAccessPermissionRequestCode = -1;
    private IPermissionManager m_permissionManager;
    /**
     * Configuration orientation last applied to the capture. It is 0 (ORIENTATION_UNDEFINED) until
     * updateCaptureDisplay derives it from display metrics, and onConfigurationChanged updates it
     * afterwards.
     */
    private int m_currentOrientation;
    /**
     * True once the configuration matches m_currentForcedOrientation; the retry runnable stops
     * retrying when this is set.
     */
    private boolean m_isOrientationChanged = false;
    /**
     * Display rotation used for nav-bar clipping in requestHIDInput. The ROTATION_270 default is
     * replaced by the real rotation at start, then kept current by onConfigurationChanged and
     * onOrientationChanged.
     */
    private int m_screenRotation   = Surface.ROTATION_270;
    private EDriverRestrictionLevel m_currentDDRestrictionLevel = EDriverRestrictionLevel.DRL_NONE;
    private Timer m_timer = null;
    /**
     * Main-looper handler, created at the first start. Several paths post to it without a null
     * check (popups, orientation forcing, hideLoadingOverlay, updateCaptureDisplay), so they rely
     * on a start having run.
     */
    private Handler m_mainThreadHandler;
    private IHIDRemotePointingDeviceHandler m_remotePointingDeviceHandler;
    private IWLServicePrivateNotification m_servicePrivateListener = null;
    /**
     * Invisible full-screen window whose requested screenOrientation forces the phone's rotation;
     * non-null while an orientation is forced.
     */
    private LinearLayout m_orientationChanger;

    /**
     * True from arming the retry runnable until onConfigurationChanged confirms the target;
     * stopForcePhoneScreenOrientation clears it.
     */
    private boolean m_isChangingOrientation;
    /**
     * Configuration orientation currently being forced; ORIENTATION_UNDEFINED when nothing is
     * forced.
     */
    private int m_currentForcedOrientation;

    /**
     * Thread and handler that receive MediaProjection and VirtualDisplay callbacks; a new pair is
     * created for each session and the thread quits in stopAppMirroring.
     */
    private LooperThread m_projectionThread;
    private Handler m_projectionThreadHandler;
    /**
     * Minimum absolute DPI skew for reshaping the projection rectangle in updateCaptureDisplay.
     */
    private static final double RESIZE_THREHOLD = 0.0;
    /**
     * Null until onClientFeaturesUpdated runs. requestHIDInput treats null like
     * NO_REMOTE_POINTING_DEVICE when deciding to show the touch-not-supported message.
     */
    private WLClientFeatures.WLRemotePointingDeviceCapability m_clientRemotePointingDeviceCapability;
    /**
     * Client DPIs from WLResolutionUtils, default 120; the larger becomes the virtual display
     * density and their difference drives the aspect reshaping.
     */
    private int m_xdpi;
    private int m_ydpi;
    /**
     * Package reported by the previous onCurrentApplicationChanged; null outside a session.
     */
    private String m_currentPackageID;

    /**
     * Package-private constructor that takes the overlays from outside. Each overlay gets this
     * manager as its back reference before it is added to the overlay manager; overlays are only
     * shown later by startAppMirroring. If the window service is unavailable, m_defaultDisplay
     * stays null.
     */
    AppMirroringManager(IOverlayManager overlayManager,
                        Context context,
                        TextureCreator textureCreator,
                        WLServiceAppManager serviceAppManager,
                        ControlBarOverlay controlBarOverlay,
                        MirrorOverlay mirrorOverlay, MirrorLoadingOverlay loadingOverlay) {
        // 120 DPI on both axes gives zero skew and density 120 until the client reports its real
        // values.
        m_xdpi = 120;
        m_ydpi = 120;
        m_currentPackageID = null;
        m_requestedAppParams = null;
        m_isWebLinkLauncherAppActive = false;

        m_overlayManager = overlayManager;
        m_context = context;
        m_textureCreator = textureCreator;
        m_serviceAppManager = serviceAppManager;
        m_nlServiceNotification = new WLNLServiceNotificationImpl(this);
        m_accessibilityServiceMap = new HashMap<>();
        m_notifications = new ArrayList<>();

        m_windowManager = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
        if (m_windowManager != null) {
            m_defaultDisplay = m_windowManager.getDefaultDisplay();
        }

        m_projectionManager = (MediaProjectionManager)m_context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        m_controlBarOverlay = controlBarOverlay;
        m_controlBarOverlay.setMirrorManager(this);

        m_mirrorOverlay = mirrorOverlay;
        m_mirrorOverlay.setMirrorManager(this);

        m_loadingOverlay = loadingOverlay;

        m_screenStretchMode = EScreenStretchMode.PRESERVE_ASPECT_RATIO;
        m_isMirroringPaused = false;
        m_shouldRestrictProjection = false;
        m_requestedApp = null;
        m_requestedAppParams = null;

        // Overlays are added once here and afterwards only shown or hidden, so later sessions
        // reuse the same views.
        m_controlBarOverlay.add();
        m_mirrorOverlay.add();
        m_loadingOverlay.add();

        m_mirrorOverlay.setOrientationChangeListener(this);

        // Registers for popup shown/dismissed events, which pause and resume HID input while a
        // dialog is up.
        PopupOverlay.registerPopupOverlayNotificationReceiver(this);
    }

    /**
     * Builds the control-bar, mirror and loading overlays from the same overlay manager, context
     * and texture creator, then delegates to the injecting constructor.
     */
    public AppMirroringManager(IOverlayManager overlayManager,
                               Context context,
                               TextureCreator textureCreator,
                               WLServiceAppManager serviceAppManager) {
        this(overlayManager, context, textureCreator, serviceAppManager,
                new ControlBarOverlay(overlayManager, context, textureCreator),
                new MirrorOverlay(overlayManager, context, textureCreator),
                new MirrorLoadingOverlay(overlayManager, context, textureCreator));
    }



    /**
     * Starts mirroring of the screen
     */
    synchronized public EMirroringErrorCode startAppMirroring(Intent data) {
        // The permission checks run in a fixed order: overlay, then accessibility, then
        // notification access. The first that fails shows its dialog, starts the permission
        // request and returns MEC_MissingPermission before any session state changes. A second
        // call while a projection exists returns MEC_AlreadyStarted.
        MCSLogger.log(TAG, "startAppMirroring()");

        if(!checkOverlayPermission())
        {
            return EMirroringErrorCode.MEC_MissingPermission;
        }

        if(!checkAccessibilityServicePermission())
        {
            return EMirroringErrorCode.MEC_MissingPermission;
        }

        if(!checkNotificationAccessPermission())
        {
            return EMirroringErrorCode.MEC_MissingPermission;
        }

        if (isAppMirroringStarted()) {
            return EMirroringErrorCode.MEC_AlreadyStarted;
        }
        try {
            // check if there is a requested app to start for mirroring. If yes, launch it.
            Bundle bundle = data.getExtras();
            // Extras may name an app id and launch params; an id unknown to the app manager is
            // only logged, and mirroring continues with no requested app.
            if (bundle != null) {
                String appPackageName = bundle.getString("mirroring_launch_app_id");
                String appParams = bundle.getString("mirroring_launch_app_params");
                if (appPackageName != null && !appPackageName.isEmpty()) {
                    WLServiceAppInfo appInfo = m_serviceAppManager.getAppInfoForId(appPackageName);
                    if (appInfo != null) {
                        m_requestedApp = appInfo;
                        m_requestedAppParams = appParams;

                        // Tells onCurrentApplicationChanged to keep the loading overlay up until
                        // this app becomes current.
                        m_waitForMirroredAppToLaunch = m_accessibilityServiceMap != null;
                    } else {
                        MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Fail to get info for: " + appPackageName);
                    }
                }
            }

            try {
                // Feeds the current level through onRestrictionLevelChanged, which sets the
                // keyboard and projection flags. m_mediaProjection is still null here, so that
                // call only updates flags and may dismiss the popup. A level outside the enum
                // range throws and ends in MEC_ExceptionOccurred.
                int driverDistractionLevel = DriverDistractionManager_Private.getInstance().getCurrentRestrictionLevel();
                onRestrictionLevelChanged(EDriverRestrictionLevel.values()[driverDistractionLevel]);
            } catch (RemoteException ex) {
                MCSLogger.log(MCSLogger.ELogType.eError, TAG, "startAppMirroring(): Remote ex", ex);
                // A remote failure reading the level is reported as a driver-distraction refusal
                // rather than as an exception.
                return EMirroringErrorCode.MEC_RestrictedByDD;
            }


            // Re-evaluated here because m_requestedApp is only now known; a blocked start shows
            // the feature-not-available popup and leaves no projection behind.
            if(checkShouldRestrictProjection(m_currentDDRestrictionLevel))
            {
                MCSLogger.log(MCSLogger.eWarning, TAG, "Failed to start mirroring: blocked by driver distraction!");
                showDriverDistractionPopup(false);
                return EMirroringErrorCode.MEC_RestrictedByDD;
            }

            // apply the current keyboard restriction through the accessibility service, if it is active
            IWLAccessibilityService svc = getActiveAccessibilityService();

            // The overlay receives the service, or null, before the keyboard state is set through
            // that same service.
            m_mirrorOverlay.setAccessibilityService(svc);
            if (svc != null) {
                try {
                    if (m_shouldRestrictKeyboard) {
                        svc.blockKeyboard();
                    } else {
                        svc.allowKeyboard();
                    }
                } catch (RemoteException ex) {
                    MCSLogger.log(MCSLogger.eWarning, TAG, "Failed to set correct keyboard state!", ex);
                }
            }

            // The generic mirroring app ("com.solrelio.wlcast") gets no launch parameters. The
            // wait ends when a launcher package is detected instead of the app itself.
            if (isGenericMirroringApp(m_requestedApp)) {
                // don't send parameters for the launcher
                m_requestedAppParams = null;
                // Same wait mechanism as for a specific app, but it ends on any launcher package
                // because Home is pressed below.
                m_waitForTheLauncher = m_accessibilityServiceMap != null;
            }

            // The order is required: the callback object must exist before registration, and the
            // thread must be started before getLooper, which blocks until Looper.prepare has run
            // on it.
            m_mediaProjectionCallback = new MediaProjectionCallback();
            m_mediaProjection = m_projectionManager.getMediaProjection(Activity.RESULT_OK, data);
            m_projectionThread = createLooperThread();
            m_projectionThread.start();
            m_projectionThreadHandler = new Handler(m_projectionThread.getLooper());
            // Registering with the projection-thread handler delivers onStop there, and that calls
            // stopAppMirroring on that thread.
            m_mediaProjection.registerCallback(m_mediaProjectionCallback, m_projectionThreadHandler);
            showMirrorOverlay();
            m_loadingOverlay.show();

            if (m_mainThreadHandler == null) {
                m_mainThreadHandler = createHandler();
            }
            // Fallback hide: after 5000 ms the loading overlay goes away and both wait flags
            // clear, even if the awaited app never appears.
            m_mainThreadHandler.postDelayed(m_hideLoadingOverlayRunnable, LOADING_OVERLAY_DISPLAY_TIMEOUT);


            // Stored so onConfigurationChanged can detect a rotation-only change (for example 90
            // to 270) that leaves the orientation unchanged.
            m_screenRotation = m_defaultDisplay.getRotation();

            if( m_currentOrientationMode == null )
            {
                m_currentOrientationMode = EOrientationMode.OM_LockLandscape;
            }

            // For the lock modes this posts creation of the orientation-forcing window to the main
            // thread; it needs m_currentOrientationMode to be non-null, which the line above
            // ensures.
            updateScreenOrientationState();

            notifyForOnMirroringStarted();

            // Sending the phone to its launcher lets the launcher detection in
            // onCurrentApplicationChanged end the loading wait for the generic app.
            if (isGenericMirroringApp(m_requestedApp)) {
                simulateHomeButtonPress();
            }
            m_isMirroringPaused = false;
            // Navigation-bar clipping applies to specific apps but not to the generic app;
            // requestHIDInput reads this flag when shrinking the capture rectangle.
            m_mirrorOverlay.setShouldClipNavigationBar(!isGenericMirroringApp(m_requestedApp));

            // The first call in a session creates the virtual display, since m_mediaProjection is
            // now set.
            updateCaptureDisplay();
            if (m_analyticsManager != null) {
                if (m_requestedApp != null) {
                    m_analyticsManager.onMirroredApplicationActivated(m_requestedApp.getId());
                }
            }
            updateChangePhoneScreenOrientationButtons();
            // Hides the side bar only if it is visible with auto-hide enabled, and refits the
            // capture if it does.
            hideSideBar();
        } catch (Exception e) {
            // Any runtime failure in the setup above is logged and mapped to
            // MEC_ExceptionOccurred.
            MCSLogger.log(TAG, "startAppMirroring raised an exception: ", e);

            return EMirroringErrorCode.MEC_ExceptionOccurred;
        }

        return EMirroringErrorCode.MEC_NoError;
    }

    /**
     * Listeners run while this instance's monitor is held, so a listener that calls back into
     * synchronized methods here does so on the same lock.
     */
    private void notifyForOnMirroringStarted() {
        synchronized (this) {
            for (IMirroringStateNotification notification : m_mirroringStateNotifications) {
                notification.onMirroringStarted();
            }
        }
    }

    private void notifyForOnMirroringStopped() {
        synchronized (this) {
            for (IMirroringStateNotification notification : m_mirroringStateNotifications) {
                notification.onMirroringStopped();
            }
        }
    }

    /**
     * Reached from onPaused on the projection thread; it takes the same monitor as the main-thread
     * paths.
     */
    private void notifyForOnMirroringPaused() {
        synchronized (this) {
            for (IMirroringStateNotification notification : m_mirroringStateNotifications) {
                notification.onMirroringPaused();
            }
        }
    }

    private void notifyForOnMirroringResumed() {
        synchronized (this) {
            for (IMirroringStateNotification notification : m_mirroringStateNotifications) {
                notification.onMirroringResumed();
            }
        }
    }

    /**
     * Package-private factory; startAppMirroring gets its projection thread only through this
     * method.
     */
    LooperThread createLooperThread() {
        return new LooperThread("AppMirroringManager_ProjectionThread");
    }

    /**
     * Package-private factory for the main-thread handler, used only when none exists yet.
     */
    Handler createHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Stops mirroring of the screen
     */
    synchronized public void stopAppMirroring() {
        // Teardown order: notify the service listener, remove the forced-orientation window and
        // the pending retry, report analytics, reset session flags, release the display, stop the
        // projection, quit its thread, then hide the overlays and popups. Every step tolerates
        // null fields, so a call with no session only resets flags, overlays and listeners.
        MCSLogger.log(TAG, "stopAppMirroring()");

        if (m_servicePrivateListener != null) {
            try {
                m_servicePrivateListener.onWebLinkCastStopped();
            } catch (RemoteException ex) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "Failed to send stop cast notification");
            }
        }

        stopForcePhoneScreenOrientation();
        m_notifications.clear();
        // The retry counter is reset only here, so orientation failures accumulate across every
        // forced change within one session.
        m_orientationChangeFailCounter = 0;
        m_isOrientationChanged = false;

        if (m_mainThreadHandler != null) {
            m_mainThreadHandler.removeCallbacks(m_retryOrientationChangeRunnable);
        }

        try {
            if (m_analyticsManager != null) {
                if (m_requestedApp != null) {
                    m_analyticsManager.onMirroredApplicationDeactivated(m_requestedApp.getId());
                }
            }
        } catch (RemoteException ex) {
            MCSLogger.log(MCSLogger.ELogType.eWarning, TAG, "Exception occurred when calling onNativeApplicationDeactivated in stopAppMirroring!", ex);
        }

        m_requestedApp = null;
        m_requestedAppParams = null;
        m_waitForMirroredAppToLaunch = false;
        m_waitForTheLauncher = false;
        m_isKeyboardRequested = false;
        m_currentPackageID = null;
        m_isWebLinkLauncherAppActive = false;

        if (m_virtualDisplay != null) {
            m_virtualDisplay.release();
            m_virtualDisplay = null;
        }

        if (m_mediaProjection != null) {
            // The callback is unregistered before stop(), so MediaProjectionCallback.onStop does
            // not call back into this method.
            m_mediaProjection.unregisterCallback(m_mediaProjectionCallback);
            m_mediaProjection.stop();
            m_mediaProjection = null;
        }

        if (m_projectionThread != null) {
            // quitSafely lets callbacks already due on the projection thread run before its looper
            // ends.
            m_projectionThread.quitSafely();
            m_projectionThread = null;
        }

        m_loadingOverlay.hide();
        hideMirrorOverlay();
        // Clears the notch state that the window-insets listener set during a forced orientation.
        m_mirrorOverlay.setHasNotch(false, 0);

        dismissDriverDistractionPopup();
        dismissOverlayPermissionPopup();
        dismissAccessibilityPermissionPopup();
        dismissNotificationPostedPopup();

        if (m_mainThreadHandler != null) {
            m_mainThreadHandler.removeCallbacks(m_dismissNotificationPostedPopupRunnable);
        }

        // Stop listeners are notified on every call, including calls made with no session running.
        notifyForOnMirroringStopped();

        IWLAccessibilityService svc = getActiveAccessibilityService();
        if (svc != null) {
            try {
                // The keyboard is re-allowed whatever the restriction level, since blocking only
                // applies while mirroring.
                svc.allowKeyboard();
            } catch (RemoteException ex) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "Failed to set correct keyboard state!", ex);
            }
        }

        // Stop forwarding HID user input events
        stopHIDInput();
    }

    /**
     * Checks if app mirroring has started
     */
    synchronized public boolean isAppMirroringStarted() {
        return m_mediaProjection != null;
    }

    /**
     * Called when a WebLink connected has been established. The connection is passed to this function.
     */
    public void onClientConnected(int width, int height, IWebLinkConnection connection) {
        // Size checks, rebounding and control-button listeners run only when the client size
        // changes, so a reconnect at the same size keeps the existing listeners.
        if (m_clientWidth != width || m_clientHeight != height) {
            m_clientWidth = width;
            m_clientHeight = height;

            // Scales of 1 put the mirror overlay over the control bar's app area until
            // updateCaptureDisplay computes the real visible-area scales.
            m_mirrorOverlay.setBounds(m_controlBarOverlay.getAppDisplayRect(), 1, 1);
            updateFullScreenButtonImage();

            m_controlBarOverlay.setWidgetOnClickListener(ControlBarOverlay.EControlWidget.CW_FULL_SCREEN_MODE_BUTTON, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The mode cycles PRESERVE_ASPECT_RATIO, FILL_SCREEN, PRESERVE_ASPECT_RATIO;
                    // the capture is refit right after.
                    m_screenStretchMode = m_screenStretchMode.next();
                    updateFullScreenButtonImage();
                    updateCaptureDisplay();
                }
            });

            m_controlBarOverlay.setWidgetOnClickListener(ControlBarOverlay.EControlWidget.CW_HOME_BUTTON, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In the generic app Home first goes to the phone launcher; pressing it again
                    // while the launcher is current, or pressing it in a specific app, ends
                    // mirroring and opens the host's home scheme.
                    if (isGenericMirroringApp(m_requestedApp) && !AppDetector.isLauncherPackageName(m_context, m_currentPackageID)) {
                        simulateHomeButtonPress();
                    } else {
                        stopMirroringAndGoHome();
                    }
                }
            });

            m_controlBarOverlay.setWidgetOnClickListener(ControlBarOverlay.EControlWidget.CW_BACK_BUTTON, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    simulateBackButtonPress();
                }
            });

            m_controlBarOverlay.setWidgetOnClickListener(ControlBarOverlay.EControlWidget.CW_SCREEN_ORIENTATION_BUTTON, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleScreenOrientationButtonClick();
                }
            });
        }

        // Runs on every connection, with or without a size change; it returns early when no
        // projection exists.
        updateCaptureDisplay();

        m_wlConnection = connection;
        if (m_wlConnection != null) {
            // HID status commands from the client reach m_hidStatusCommandHandler, which forwards
            // them to the current pointing-device handler.
            m_wlConnection.registerHandler((short) WLTypes.HID_STATUS_COMMAND_ID, m_hidStatusCommandHandler);
        }
    }

    private boolean checkAccessibilityServicePermission()
    {
        // Below API 24 this check always passes and setPermissionManager never fetches an
        // accessibility request code.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            return true; // N/A for Android < 7.0
        }

        try
        {
            IWLAccessibilityService svc = getActiveAccessibilityService();
            if(svc == null)
            {
                // Request permission
                MCSLogger.log(MCSLogger.eWarning, TAG, "checkAccessibilityServicePermission: Accessibility service is not activated!");

                if(m_permissionManager != null)
                {
                    // Blocks only when the no-touch service is missing, a permission manager is
                    // set, the manager reports the permission as not granted and the request code
                    // is valid; any other combination lets the start continue.
                    if(!m_permissionManager.checkOptionalPermission(m_accessibilityPermissionRequestCode) &&
                       m_accessibilityPermissionRequestCode != -1)
                    {
                        if (m_accessibilityPermissionDialog == null) {
                            m_accessibilityPermissionDialog = createAccessibilityPermissionDialog();
                        }
                        m_accessibilityPermissionDialog.show();
                        m_permissionManager.requestOptionalPermission(m_accessibilityPermissionRequestCode);

                        return false;
                    }
                }
            }
        }
        catch (RemoteException ex)
        {
            // A remote failure talking to the permission manager counts as a missing permission.
            return false;
        }

        return true;
    }

    /**
     * One dialog instance serves both cases: it is created once and its message is swapped before
     * every show.
     */
    private void showDriverDistractionPopup(boolean isDueToKeyboard) {
        if (m_driverDistractionDialog == null) {
            m_driverDistractionDialog = createDriverDistractionDialog();
        }

        if(isDueToKeyboard) {
            m_driverDistractionDialog.setMessage(m_context.getResources().getString(R.string.dd_keyboard_not_available));
        } else {
            m_driverDistractionDialog.setMessage(m_context.getResources().getString(R.string.dd_feature_not_available));
        }
        m_driverDistractionDialog.show();
    }

    /**
     * Re-showing restarts the auto-dismiss countdown: the pending dismiss is removed before a new
     * 8000 ms one is posted.
     */
    void showNotificationPostedPopup() {
        if (m_notificationPostedPopup == null) {
            m_notificationPostedPopup = createNotificationPostedPopup();
        }

        m_notificationPostedPopup.show();

        m_mainThreadHandler.removeCallbacks(m_dismissNotificationPostedPopupRunnable);
        m_mainThreadHandler.postDelayed(m_dismissNotificationPostedPopupRunnable, NOTIFICATION_POPUP_DISMISS_TIMEOUT_MS);
    }

    /**
     * Shown when the orientation retries run out; the dialog is reused until dismissed.
     */
    public void showGenericErrorPopup()
    {
        if(m_genericErrorOverlay == null)
        {
            m_genericErrorOverlay = createGenericErrorDialog();
        }

        m_genericErrorOverlay.show();
    }

    /**
     * The dismiss helpers drop their dialog after dismissing it, so the next show builds a new
     * one.
     */
    private void dismissAccessibilityPermissionPopup() {
        if(m_accessibilityPermissionDialog != null)
        {
            m_accessibilityPermissionDialog.dismiss();
            m_accessibilityPermissionDialog = null;
        }
    }

    private void dismissOverlayPermissionPopup() {
        if(m_overlayPermissionDialog != null)
        {
            m_overlayPermissionDialog.dismiss();
            m_overlayPermissionDialog = null;
        }
    }

    private void dismissDriverDistractionPopup() {
        if(m_driverDistractionDialog != null)
        {
            m_driverDistractionDialog.dismiss();
            m_driverDistractionDialog = null;
        }
    }

    private void dismissNotificationAccessPopup() {
        if(m_notificationAccessPermissionDialog != null)
        {
            m_notificationAccessPermissionDialog.dismiss();
            m_notificationAccessPermissionDialog = null;
        }
    }

    void dismissNotificationPostedPopup() {
        if (m_notificationPostedPopup != null) {
            m_notificationPostedPopup.dismiss();
            m_notificationPostedPopup = null;
        }

        // Showing the popup stopped HID input (see onPopupOverlayShown), so it is requested again
        // here unless the driver-distraction dialog is still visible; requestHIDInput itself also
        // waits while any popup shows.
        if (isAppMirroringStarted()) {
            if (m_driverDistractionDialog == null || !m_driverDistractionDialog.isVisible()) {
                requestHIDInput();
            }
        }

        if (m_mainThreadHandler != null) {
            m_mainThreadHandler.removeCallbacks(m_dismissNotificationPostedPopupRunnable);
        }
    }

    private void dismissGenericErrorPopup() {
        if(m_genericErrorOverlay != null)
        {
            m_genericErrorOverlay.dismiss();
            m_genericErrorOverlay = null;
        }
    }

    /**
     * Same gating pattern as the accessibility check, but it applies on every API level.
     */
    private boolean checkOverlayPermission() {

        try {
            if (m_permissionManager != null) {
                if (!m_permissionManager.checkOptionalPermission(m_overlayPermissionRequestCode) &&
                        m_overlayPermissionRequestCode != -1) {
                    if (m_overlayPermissionDialog == null) {
                        m_overlayPermissionDialog = createOverlayPermissionDialog();
                    }
                    m_overlayPermissionDialog.show();
                    m_permissionManager.requestOptionalPermission(m_overlayPermissionRequestCode);
                    return false;
                }
            }
        }
        catch (RemoteException ex)
        {
            return false;
        }

        return true;
    }

    /**
     * Same gating pattern, keyed by the notification-listener request code.
     */
    private boolean checkNotificationAccessPermission() {
        try {
            if (m_permissionManager != null) {
                if (!m_permissionManager.checkOptionalPermission(m_notificationAccessPermissionRequestCode)
                        && m_notificationAccessPermissionRequestCode != -1) {
                    if (m_notificationAccessPermissionDialog == null) {
                        m_notificationAccessPermissionDialog = createNotificationServicePermissionDialog();
                    }
                    m_notificationAccessPermissionDialog.show();
                    m_permissionManager.requestOptionalPermission(m_notificationAccessPermissionRequestCode);
                    return false;
                }
            }
        }
        catch (RemoteException ex)
        {
            return false;
        }

        return true;
    }

    /**
     * Called when a WebLink client has been disconnected
     */
    public void onClientDisconnected() {
        // A disconnect ends any running session, and the connection reference is dropped even when
        // nothing is running.
        if (isAppMirroringStarted()) {
            stopAppMirroring();
        }

        m_wlConnection = null;
    }

    public void onClientFeaturesUpdated(WLClientFeatures clientFeatures) {
        final WLClientFeatures.WLRemotePointingDeviceCapability remotePointingDeviceFeatures = clientFeatures.getRemotePointingDeviceCapability();
        // Only a change in pointing-device capability leads to the DPI check below; the same
        // capability returns without reading DPI.
        if (remotePointingDeviceFeatures == m_clientRemotePointingDeviceCapability) {
            // nothing for us to do - same features
            return;
        }
        m_clientRemotePointingDeviceCapability = remotePointingDeviceFeatures;
        int xdpi = WLResolutionUtils.getInstance().getDpiX();
        int ydpi = WLResolutionUtils.getInstance().getDpiY();
        // A new DPI stops a running session because the virtual display density and skew come from
        // these values; the next start uses them. With the DPI unchanged, an existing HID handler
        // stays in place until stopHIDInput clears it.
        if( m_xdpi != xdpi || m_ydpi != ydpi )
        {
            m_xdpi = xdpi;
            m_ydpi = ydpi;

            if (isAppMirroringStarted()) {
                this.stopAppMirroring();
            }

        }
    }

    public void onClientIdentityReceived(DeviceIdentity clientIdentity) {
        String manufacturer = clientIdentity.getManufacturer();
        // The layout changes only when the manufacturer changes; the orientation button visibility
        // is then applied to the newly set layout.
        if(m_manufacturer == null || !m_manufacturer.equals(manufacturer))
        {
            if(manufacturer.compareTo(MANUFACTURER_NAME_MULTILASER) == 0)
            {
                m_controlBarOverlay.setLayout(R.layout.mirroring_screen_multilaser);
            }
            else
            {
                m_controlBarOverlay.setLayout(R.layout.mirroring_screen);

            }

            m_manufacturer = manufacturer;

            updateChangePhoneScreenOrientationButtons();
        }
    }

    private void updateChangePhoneScreenOrientationButtons() {
        // The orientation button is visible only for the generic app and hidden when no app is
        // requested.
        m_controlBarOverlay.setWidgetVisibility(ControlBarOverlay.EControlWidget.CW_SCREEN_ORIENTATION_BUTTON,
                isGenericMirroringApp(m_requestedApp) ? View.VISIBLE : View.GONE);
    }

    /**
     * Null listeners are ignored; a listener registered twice is kept once.
     */
    public void registerMirroringStateNotification(IMirroringStateNotification notification) {
        if (notification != null) {
            synchronized (this) {
                m_mirroringStateNotifications.add(notification);
            }
        }
    }

    public void setPermissionManager(IPermissionManager permissionManager) {
        m_permissionManager = permissionManager;
        if (m_permissionManager != null) {
            try {
                // Request codes are fetched in order overlay, accessibility (API 24+),
                // notification listener. If a remote call fails, the codes not yet fetched stay -1
                // and no result receiver is registered.
                m_overlayPermissionRequestCode = m_permissionManager.getOptionalPermissionRequestCode(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    m_accessibilityPermissionRequestCode = m_permissionManager.getOptionalPermissionRequestCode(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                }

                m_notificationAccessPermissionRequestCode = m_permissionManager.getOptionalPermissionRequestCode(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);

                m_permissionManager.registerPermissionResultReceiver(new IPermissionResultReceiver.Stub() {
                    @Override
                    public boolean onPermissionResult(int requestCode, int resultCode, Intent intent) throws RemoteException {
                        // Returns true for results this manager consumes. Notification-access
                        // results dismiss their popup but still return false.
                        if (requestCode == m_overlayPermissionRequestCode) {
                            dismissOverlayPermissionPopup();
                            return true;
                        } else if (requestCode == m_accessibilityPermissionRequestCode) {
                            IWLAccessibilityService svc = getActiveAccessibilityService();
                            if (svc != null) {
                                MCSLogger.log(MCSLogger.eWarning, TAG, "onPermissionResult: Required service " + svc.getAccessibilityServiceID() + " activated!");
                            } else {
                                MCSLogger.log(MCSLogger.eWarning, TAG, "onPermissionResult: Required service NOT activated!");
                            }

                            // A cancelled result with the service still inactive keeps the dialog
                            // open with a wrong-service message instead of dismissing it.
                            if (resultCode == Activity.RESULT_CANCELED && svc == null) {
                                if (m_accessibilityPermissionDialog != null) {
                                    m_accessibilityPermissionDialog.setMessage(m_context.getString(R.string.wrong_accessibility_service_enabled));
                                }

                                return true;
                            }

                            dismissAccessibilityPermissionPopup();
                            return true;
                        } else {

                            if (requestCode == m_notificationAccessPermissionRequestCode) {
                                dismissNotificationAccessPopup();
                            }

                            return false;
                        }
                    }
                });
            } catch (RemoteException ex) {
            }
        }
    }

    public void setAnalyticsManager(IAnalyticsManager manager) {
        m_analyticsManager = manager;
    }



    void handleScreenOrientationButtonClick() {

        // The mode cycles Auto, LockLandscape, LockPortrait, Auto; a null mode before the first
        // start only logs and returns.
        if(m_currentOrientationMode == EOrientationMode.OM_Auto)
        {
            m_currentOrientationMode  = EOrientationMode.OM_LockLandscape;
        }
        else if(m_currentOrientationMode == EOrientationMode.OM_LockLandscape)
        {
            m_currentOrientationMode  = EOrientationMode.OM_LockPortrait;
        }
        else if(m_currentOrientationMode == EOrientationMode.OM_LockPortrait)
        {
            m_currentOrientationMode  = EOrientationMode.OM_Auto;
        }
        else
        {
            MCSLogger.log(MCSLogger.eWarning, TAG, "Current Orientation Mode is invalid!");
            return;
        }

        updateScreenOrientationState();
    }

    void updateScreenOrientationState() {

        // Needs a non-null mode, because switching on a null enum throws NullPointerException.
        // Each case updates the button image, then forces or releases the phone orientation.
        switch (m_currentOrientationMode) {
            case OM_Auto:
                m_controlBarOverlay.setWidgetImageResource(ControlBarOverlay.EControlWidget.CW_SCREEN_ORIENTATION_BUTTON, R.drawable.auto_rotate);
                stopForcePhoneScreenOrientation();
                break;
            case OM_LockPortrait:
                m_controlBarOverlay.setWidgetImageResource(ControlBarOverlay.EControlWidget.CW_SCREEN_ORIENTATION_BUTTON, R.drawable.portrait_lock);
                forcePhoneScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
                break;
            case OM_LockLandscape:
                m_controlBarOverlay.setWidgetImageResource(ControlBarOverlay.EControlWidget.CW_SCREEN_ORIENTATION_BUTTON, R.drawable.landscape_lock);
                forcePhoneScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
                break;
            default:
                MCSLogger.log(MCSLogger.eWarning, TAG, "Current Orientation Mode is invalid!");
        }
    }

    synchronized boolean forcePhoneScreenOrientation(final int newForcedOrientation) {

        // Returns true only when a window creation was posted. The addView runs later on the main
        // thread, so m_orientationChanger and m_currentForcedOrientation are set asynchronously.
        // Asking for the orientation already forced returns false and changes nothing.
        boolean result = false;
        String logString = String.format("forcePhoneScreenOrientation: m_currentForcedOrientation=%s newOrientation=%s",
                orientationToString(m_currentForcedOrientation),
                orientationToString(newForcedOrientation));
        MCSLogger.log(MCSLogger.eInfo, TAG, logString);

        if (m_orientationChanger == null || m_currentForcedOrientation != newForcedOrientation) {

            // A changer holding another orientation is removed first, which also resets the forced
            // target and the changing flags.
            if (m_orientationChanger != null) {
                MCSLogger.log(MCSLogger.eInfo, TAG, "Orientation already forced ... restoring!");
                stopForcePhoneScreenOrientation();
            }

            // ORIENTATION_UNDEFINED only clears the forced orientation and posts nothing.
            if (newForcedOrientation != Configuration.ORIENTATION_UNDEFINED) {

                m_mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        m_orientationChanger = createOrientationChanger();

                        // The view is made non-clickable and non-focusable so the full-screen
                        // window does not take input meant for other windows.
                        m_orientationChanger.setClickable(false);
                        m_orientationChanger.setFocusable(false);
                        m_orientationChanger.setFocusableInTouchMode(false);
                        m_orientationChanger.setLongClickable(false);

                        // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26; earlier
                        // versions use TYPE_PHONE.
                        int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                windowType,
                                0x2804B8, PixelFormat.RGBA_8888);
                        // Maps the Configuration constant to an ActivityInfo request: LANDSCAPE
                        // becomes SCREEN_ORIENTATION_LANDSCAPE, and every other value becomes
                        // portrait.
                        params.screenOrientation = newForcedOrientation == Configuration.ORIENTATION_LANDSCAPE ?
                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // On API 28+ the window may lay out into a short-edge cutout, so its
                            // insets later report the cutout to onConfigurationChanged's listener.
                            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                        }

                        m_currentForcedOrientation = newForcedOrientation;
                        // If the configuration already matches, no retry is armed. Otherwise the
                        // retry fires after ORIENTATION_CHANGE_RETRY_TIMEOUT_MS, 5000/(2+1) = 1666
                        // ms, unless onConfigurationChanged confirms first.
                        m_isOrientationChanged = m_context.getResources().getConfiguration().orientation == m_currentForcedOrientation;
                        if(!m_isOrientationChanged)
                        {
                            MCSLogger.log(MCSLogger.eInfo, TAG, "forcePhoneScreenOrientation: Starting orientation change retry runnable!");
                            m_isChangingOrientation = true;
                            m_mainThreadHandler.postDelayed(m_retryOrientationChangeRunnable, ORIENTATION_CHANGE_RETRY_TIMEOUT_MS);
                        }

                        MCSLogger.log(MCSLogger.eInfo, TAG, "Trying to force orientation!");
                        try
                        {
                            m_windowManager.addView(m_orientationChanger, params);
                            MCSLogger.log(MCSLogger.eInfo, TAG, "Orientation forced! Waiting for onConfigurationChange ...");
                        }
                        catch (Exception ex)
                        {
                            MCSLogger.log(MCSLogger.eError, TAG, "Failed to force orientation!", ex);
                            // On addView failure the changer and target are reset and the retry
                            // runnable is posted after 500 ms.
                            m_orientationChanger = null;
                            m_currentForcedOrientation = Configuration.ORIENTATION_UNDEFINED;
                            m_mainThreadHandler.postDelayed(m_retryOrientationChangeRunnable, 500);
                            m_isChangingOrientation = false;
                            return;
                        }

                        try {
                            if (m_orientationChanger != null) {
                                m_orientationChanger.setVisibility(View.VISIBLE);
                                // The mirror overlay first receives the window's current system-UI
                                // visibility, then listens for changes on it.
                                m_mirrorOverlay.onSystemUiVisibilityChange(m_orientationChanger.getSystemUiVisibility());
                                m_orientationChanger.setOnSystemUiVisibilityChangeListener(m_mirrorOverlay);
                            }
                        } catch (Exception ex) {
                            MCSLogger.log(MCSLogger.eError, TAG, "Fail to set Visibility Change Listener");
                        }

                        // Refits the capture to the state after the window is added.
                        updateCaptureDisplay();
                    }
                });

                result = true;
            }
        }

        return result;
    }

    synchronized void stopForcePhoneScreenOrientation() {

        // No-op when nothing is forced. Otherwise the window is removed and all four orientation
        // fields are reset, even if removeView throws.
        if (m_orientationChanger != null) {

            try {
                m_windowManager.removeView(m_orientationChanger);
            } catch (Exception ex) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "stopForcePhoneScreenOrientation: Failed to remove the orientation listener");
            }

            m_orientationChanger = null;
            m_currentForcedOrientation = Configuration.ORIENTATION_UNDEFINED;
            m_isChangingOrientation = false;
            m_isOrientationChanged = false;
        }
    }

    /**
     * Requests HID input from the client
     */
    synchronized private void requestHIDInput() {

        MCSLogger.log(TAG, "requestHIDInput()");
        // Returns early without a session. Touch input is requested only after a projection
        // exists.
        if (!isAppMirroringStarted()) {
            MCSLogger.log(TAG, "requestHIDInput: not started");
            return;
        }

        // While any popup overlay shows, the request waits; onPopupOverlayDismissed asks again
        // when the count reaches zero.
        if (PopupOverlay.getShowingPopupOverlaysCount() > 0) {
            MCSLogger.log(TAG, "Skipping HID input request as we have an active pop-up (will be requested on its dismissal)");
            return;
        }

        m_mirrorOverlay.setShouldShowTouchNotSupportedMessage(m_clientRemotePointingDeviceCapability == null ||
                  m_clientRemotePointingDeviceCapability == WLClientFeatures.WLRemotePointingDeviceCapability.NO_REMOTE_POINTING_DEVICE);

        // If no handler was created yet create one
        if (m_remotePointingDeviceHandler == null) {
            // Load proper handler based on client remote device capabilities
            if (m_clientRemotePointingDeviceCapability != null) {
                // Only the single-touch and multi-touch capabilities produce a handler; any other
                // value leaves it null and nothing is sent. An existing handler is reused even if
                // the capability has since changed.
                switch (m_clientRemotePointingDeviceCapability) {
                    case REMOTE_SINGLE_TOUCH_READY: {
                        m_remotePointingDeviceHandler = new HIDRemoteSingleTouchHandler(m_wlConnection);
                        break;
                    }
                    case REMOTE_MULTI_TOUCH_READY: {
                        m_remotePointingDeviceHandler = new HIDRemoteMultiTouchHandler(m_wlConnection);
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // targetRect is the mirror overlay's touch area; captureRect starts as the full real phone
        // screen and is trimmed below.
        Rect bounds = m_mirrorOverlay.getTargetTouchRect();

        HIDRequestProperties.Rect targetRect = new HIDRequestProperties.Rect(bounds.left, bounds.top, bounds.right, bounds.bottom);

        Point point = new Point();
        m_defaultDisplay.getRealSize(point);

        HIDRequestProperties.Rect captureRect = new HIDRequestProperties.Rect(0, 0, point.x, point.y);

        MCSLogger.log(MCSLogger.eWarning, TAG, "requestHIDInput: Screen size: " + point.x  + "x" + point.y);

        boolean clipNavBar = m_mirrorOverlay != null && m_mirrorOverlay.isNavBarVisible() && m_mirrorOverlay.shouldClipNavigationBar();

        if (clipNavBar) {
            final Point navBarSize = new Point();
            int navBarLocation = m_mirrorOverlay.getNavigationBarSize(m_context, navBarSize);

            // The thickness is the bar's shorter side; for example, a bottom bar of 1080x126 gives
            // 126.
            int navBarThickness = m_mirrorOverlay.isNavBarVisible() ? Math.min(navBarSize.x, navBarSize.y) : 0;
            switch (navBarLocation) {
                case MirrorOverlay.NAVIGATION_BAR_SIDE:
                    // side navigation bar
                    MCSLogger.log(MCSLogger.eWarning, TAG, "requestHIDInput: Side Nav Bar, screen rotation is " + m_screenRotation);

                    // The side bar is cut from the left edge except at ROTATION_90. For example,
                    // at ROTATION_270 with a 126 px bar, a 2340x1080 capture becomes left=126,
                    // right=2340.
                    if (m_screenRotation != Surface.ROTATION_90) {
                        captureRect.left += navBarThickness;
                    }
                    break;
                case MirrorOverlay.NAVIGATION_BAR_BOTTOM:
                    // bottom navigation bar
                    MCSLogger.log(MCSLogger.eWarning, TAG, "requestHIDInput: Bottom Nav Bar, screen rotation is " + m_screenRotation);

                    // A bottom bar is cut from the bottom at ROTATION_0 and from the top at every
                    // other rotation.
                    if (m_screenRotation == Surface.ROTATION_0) {
                        captureRect.bottom -= navBarThickness;
                    } else {
                        captureRect.top += navBarThickness;
                    }
                    break;
            }

            MCSLogger.log(MCSLogger.eWarning, TAG, "requestHIDInput: Clipping nav bar: " + navBarThickness);

        }

        // First guess from the configuration. Only UNDEFINED and PORTRAIT are handled, and the
        // rotation switch below overwrites both rects for all four standard rotations.
        switch (m_currentOrientation) {
            case Configuration.ORIENTATION_UNDEFINED:
                captureRect.setOrientation(HIDRequestProperties.Rect.ERectOrientation.eLandscape);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                captureRect.setOrientation(HIDRequestProperties.Rect.ERectOrientation.ePortrait);
                break;
        }

        switch (m_defaultDisplay.getRotation()) {
            case Surface.ROTATION_0:
                targetRect.setOrientation(HIDRequestProperties.Rect.ERectOrientation.ePortrait);
                captureRect.setOrientation(HIDRequestProperties.Rect.ERectOrientation.ePortrait);
                break;
            case Surface.ROTATION_90:
                targetRect.setOrientation(HIDRequestProperties.Rect.ERectOrientation.eLandscape);
                captureRect.setOrientation(HIDRequestProperties.Rect.ERectOrientation.eLandscape);
                break;
            case Surface.ROTATION_180:
                targetRect.setOrientation(HIDRequestProperties.Rect.ERectOrientation.eReversePortrait);
                captureRect.setOrientation(HIDRequestProperties.Rect.ERectOrientation.eReversePortrait);
                break;
            case Surface.ROTATION_270:
                targetRect.setOrientation(HIDRequestProperties.Rect.ERectOrientation.eReverseLandscape);
                captureRect.setOrientation(HIDRequestProperties.Rect.ERectOrientation.eReverseLandscape);
                break;
        }

        MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "requestHIDInput: target rect = " + captureRect + " captureRect=" + targetRect);

        // With a null handler, because there is no capability yet or an unsupported one, the
        // computed rectangles are dropped.
        if (m_remotePointingDeviceHandler != null) {
            // Request HID input with appropriate handler
            m_remotePointingDeviceHandler.requestHIDInput(targetRect, captureRect, point.x, point.y, m_remotePointingDeviceNotificationHandler);
        }
    }

    /**
     * Stops forwarding HID user input events
     */
    public void stopHIDInput() {
        // Clearing the handler makes the next requestHIDInput rebuild it from the capability
        // current at that moment.
        if (m_remotePointingDeviceHandler != null) {
            // Stop HID input
            m_remotePointingDeviceHandler.stopHIDInput();
            m_remotePointingDeviceHandler = null;
        }
    }



    /**
     * Updates the position and size of the captured screen, based on the current bounds.
     */
    public void updateCaptureDisplay() {
        Rect windowBounds = m_mirrorOverlay.getBounds();
        // Does nothing until the overlay has bounds and a projection exists. It fits the phone
        // screen's aspect into the control bar's app area, reshapes it by the client's DPI skew,
        // sizes the virtual display and places the overlay by stretch mode.
        if (windowBounds == null || m_mediaProjection == null) {
            return;
        }

        int flag = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;

        // The larger DPI becomes the virtual display density; 120 and 160 give 160.
        int dpi = Math.max(m_xdpi, m_ydpi);

        // Skew is the relative excess of vertical over horizontal DPI: xdpi=120 and ydpi=150 give
        // (150-120)/120 = 0.25, while equal DPIs give 0.
        double pixelRatioSkew = (double)(m_ydpi - m_xdpi) / Math.min(m_xdpi, m_ydpi);
        boolean shouldResize = false;
        if( Math.abs(pixelRatioSkew) >= RESIZE_THREHOLD )
        {
            // With the threshold at 0.0 the outer test passes for any skew. A skew of -1, reached
            // when xdpi is twice ydpi (240 and 120), is excluded because 1+skew would be 0 in the
            // width formula below.
            if( pixelRatioSkew != -1 )
            {
                shouldResize = true;
            }

        }


        DisplayMetrics metrics = new DisplayMetrics();
        m_defaultDisplay.getMetrics(metrics);

        Point point = new Point();
        m_defaultDisplay.getRealSize(point);

        if( m_currentOrientation == Configuration.ORIENTATION_UNDEFINED )
        {
            // The first call derives the orientation from display metrics; later values come from
            // onConfigurationChanged.
            m_currentOrientation = metrics.widthPixels > metrics.heightPixels ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        }

        // Real size includes the system bars; 2340x1080 gives an aspect of about 2.1667.
        float screenAspectRatio = (float) point.x / (float) point.y;


        Rect displayRect = m_controlBarOverlay.getAppDisplayRect();
        // Example: an app area of 1200x600 has aspect 2.0. The screen's 2.1667 is wider, so the
        // fitted height is 1200/2.1667 = 553, centred at top+23, giving 1200x553.
        Rect fullScreenDirtyRectProjection = makeRectWithAspectRatioInsideRect(screenAspectRatio, displayRect);

        Rect projectionRect = new Rect(fullScreenDirtyRectProjection);

        if( shouldResize )
        {
            // Continuing the example with skew 0.25: adjustedHeight = 553.8*1.25 = 692 exceeds
            // 600. So the else branch takes width = 600*2.1667/1.25 = 1040, with margins of
            // (1200-1040)/2 = 80 on each side and full area height.
            double adjustedHeight = (displayRect.width()/screenAspectRatio) * (1+pixelRatioSkew);
            if( adjustedHeight <= displayRect.height() )
            {
                int vertMargin = ((int)(fullScreenDirtyRectProjection.height()-adjustedHeight))/2;
                projectionRect.set(displayRect.left, fullScreenDirtyRectProjection.top + vertMargin, displayRect.right, fullScreenDirtyRectProjection.bottom-vertMargin);
            }
            else
            {
                float adjustedWidth = (float)(displayRect.height() * screenAspectRatio  / (1+pixelRatioSkew));
                int horizMargin = (int)(Math.abs( fullScreenDirtyRectProjection.width() - adjustedWidth ) / 2);
                projectionRect.set( fullScreenDirtyRectProjection.left+horizMargin, displayRect.top, fullScreenDirtyRectProjection.right-horizMargin, displayRect.bottom);
            }
        }

        float visibleAreaXScale = 1;
        float visibleAreaYScale = 1;
        // For a landscape screen the Y scale is fitted width times y/x over fitted height:
        // 1200*0.4615/553 ≈ 1.0. A portrait screen uses the rotated ratio for the X scale instead.
        if (point.y <= point.x) {

            float shortToLongSideRatio = ((float) point.y / point.x);
            visibleAreaYScale = fullScreenDirtyRectProjection.width() * shortToLongSideRatio / fullScreenDirtyRectProjection.height();
        } else {
            // Orientations do not match, calculate additionally shrink and move
            // Rotate by 90 degrees:
            float shortToLongSideRatio = ((float) point.x / point.y);
            visibleAreaXScale = fullScreenDirtyRectProjection.height() * shortToLongSideRatio / fullScreenDirtyRectProjection.width();
        }

        // The texture takes the size of the fitted rectangle, and the virtual display below is
        // created or resized to the same width and height.
        m_mirrorOverlay.updateSurfaceTexture(fullScreenDirtyRectProjection.width(), fullScreenDirtyRectProjection.height(), m_currentOrientation);

        // FILL_SCREEN stretches over the whole app area. Every other mode uses the skew-adjusted
        // projection rectangle.
        switch (m_screenStretchMode) {
            case FILL_SCREEN:
                m_mirrorOverlay.setBounds(displayRect, visibleAreaXScale, visibleAreaYScale);
                break;
            case PRESERVE_ASPECT_RATIO:
            default:
                m_mirrorOverlay.setBounds(projectionRect, visibleAreaXScale, visibleAreaYScale);
                break;

        }

        try {
            // A new Surface is created from the overlay texture on every call, and the previous
            // one is released. An existing virtual display is reused through setSurface and
            // resize, so the projection session survives orientation and layout changes. The
            // display is created only once per session, and its callbacks (onPaused) arrive on the
            // projection thread.
            Surface previousSurface = m_mirrorSurface;
            // The texture creator builds the Surface over the mirror overlay's texture; a failure
            // here or in the display calls returns before the resume check and the HID request.
            m_mirrorSurface = m_textureCreator.createSurface(m_mirrorOverlay.getTexture());

            if (m_virtualDisplay != null) {
                m_virtualDisplay.setSurface(m_mirrorSurface);
                m_virtualDisplay.resize(fullScreenDirtyRectProjection.width(), fullScreenDirtyRectProjection.height(), dpi);
            } else {
                m_virtualDisplay = m_mediaProjection.createVirtualDisplay("WL App Mirroring",
                        fullScreenDirtyRectProjection.width(), fullScreenDirtyRectProjection.height(), dpi, flag,
                        m_mirrorSurface, this, m_projectionThreadHandler);
            }
            if (previousSurface != null) {
                previousSurface.release();
            }
        } catch (Exception e) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "Failed to resume cast!", e);
            return;
        }

        // If any paused state is flagged make sure to resume
        m_mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // One second after a successful surface update, a pause flagged by onPaused is
                // cleared on the main thread and the resumed notification is sent.
                synchronized (AppMirroringManager.this) {
                    if (m_isMirroringPaused) {
                        m_isMirroringPaused = false;
                        notifyForOnMirroringResumed();
                    }
                }
            }
        }, 1000);

        // HID geometry depends on the new bounds, so input is re-requested unless the
        // driver-distraction dialog is visible.
        if (m_driverDistractionDialog == null || !m_driverDistractionDialog.isVisible()) {
            requestHIDInput();
        }
    }

    private void updateFullScreenButtonImage() {
        int stretchModeImageResource = 0;

        // The image shows the mode a click would switch to, so PRESERVE_ASPECT_RATIO shows the
        // fill image. The special-cased manufacturer uses its own pair of drawables.
        if (m_manufacturer != null && m_manufacturer.compareTo(MANUFACTURER_NAME_MULTILASER) == 0) {
            switch (m_screenStretchMode.next()) {
                case PRESERVE_ASPECT_RATIO:
                    stretchModeImageResource = R.drawable.shrink_screen_button;
                    break;
                case FILL_SCREEN:
                    stretchModeImageResource = R.drawable.fill_screen_button;
                    break;
                default:
                    break;
            }
        } else {
            switch (m_screenStretchMode.next()) {
                case PRESERVE_ASPECT_RATIO:
                    stretchModeImageResource = R.drawable.icon_aspect;
                    break;
                case FILL_SCREEN:
                    stretchModeImageResource = R.drawable.icon_fill_screen;
                    break;
                default:
                    break;
            }
        }

        m_controlBarOverlay.setWidgetImageResource(ControlBarOverlay.EControlWidget.CW_FULL_SCREEN_MODE_BUTTON, stretchModeImageResource);
    }

    public void onConfigurationChanged(Configuration newConfig) {

        MCSLogger.log(MCSLogger.ELogType.eInfo, String.format(Locale.US, "OnConfigurationChanged New Orientation: %s Current Orientation: %s isChangingOrientation=%b",
                                                    orientationToString(newConfig.orientation),
                                                    orientationToString(m_currentOrientation),
                                                    m_isChangingOrientation));

        // Two independent parts: first confirm a pending forced orientation, then refit the
        // capture when the orientation or rotation changed.
        if (m_isChangingOrientation) {

            // Confirmation needs a running session and the configuration reaching the forced
            // target; any other change leaves the retry runnable pending.
            if(isAppMirroringStarted() && newConfig.orientation == m_currentForcedOrientation)
            {
                MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "Orientation change detected!");

                m_mainThreadHandler.removeCallbacks(m_retryOrientationChangeRunnable);

                synchronized (this)
                {
                    m_isChangingOrientation = false;
                    m_isOrientationChanged = true;
                }

                // On API 28+, a cutout reported in the forced window's insets marks the overlay as
                // notched using the wider side inset; left 0 and right 90 give 90. Every insets
                // pass refits the capture.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (m_orientationChanger != null) {
                        m_orientationChanger.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                            @Override
                            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {

                                DisplayCutout cutout = insets.getDisplayCutout();
                                if (cutout != null) {
                                    MCSLogger.log(MCSLogger.eInfo, TAG, "onApplyWindowInsets: cutout=" + cutout);
                                    MCSLogger.log(MCSLogger.eInfo, TAG, String.format(Locale.US, "onApplyWindowInsets: (%d, %d)x(%d, %d)",
                                            insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                                            insets.getStableInsetRight(), insets.getSystemWindowInsetBottom()));
                                    m_mirrorOverlay.setHasNotch(true, Math.max(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetRight()));
                                }

                                updateCaptureDisplay();

                                return insets;
                            }
                        });
                    }
                }

                // The loading overlay hides 1500 ms after the confirmed change; the mirror is
                // shown at once.
                hideLoadingOverlay();
                showMirrorOverlay();
            }
        }


        // A refit needs a defined orientation, a change of orientation or display rotation,
        // overlay bounds and a projection manager. The stored values are updated before
        // updateCaptureDisplay reads them.
        if( newConfig.orientation != Configuration.ORIENTATION_UNDEFINED &&
                ((m_currentOrientation != newConfig.orientation ) || (m_screenRotation != m_defaultDisplay.getRotation())) &&
                m_mirrorOverlay.getBounds() != null &&
                m_projectionManager != null) {
            MCSLogger.log(MCSLogger.ELogType.eDebug, "Orientation changed. Will update display!");
            m_currentOrientation = newConfig.orientation;
            m_screenRotation = m_defaultDisplay.getRotation();

            updateCaptureDisplay();
        }
    }

    private void showMirrorOverlay() {
        m_controlBarOverlay.show();
        m_mirrorOverlay.show();
    }

    private void hideMirrorOverlay() {
        m_controlBarOverlay.hide();
        m_mirrorOverlay.hide();
    }

    private void hideSideBar() {
        // Acts only when the side bar is visible and auto-hide is enabled. It cancels the timer
        // and refits the capture to the changed app area. It also runs on the Timer's background
        // thread through SideBarUpdateTimerTask.
        if (m_controlBarOverlay.isSideBarVisible() && m_controlBarOverlay.isAutoHideEnable()) {

            stopTimer();
            m_controlBarOverlay.hideShowSideBar(false);

            updateCaptureDisplay();
        }
    }

    /**
     * Showing the side bar cancels any pending auto-hide and refits the capture to the smaller app
     * area.
     */
    public void showSideBar() {
        stopTimer();
        m_controlBarOverlay.hideShowSideBar(true);

        updateCaptureDisplay();
    }

    public void resetTimer() {
        // Restarts the countdown only if a timer is active. A cancelled java.util.Timer cannot be
        // rescheduled, so a new one is created.
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = new Timer();
            m_timer.schedule(new SideBarUpdateTimerTask(), SIDEBAR_OVERLAY_HIDE_TIMEOUR_MS);
        }
    }

    public void stopTimer() {
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
    }

    public void startTimer() {
        // Starts the countdown, or restarts it when a timer already exists.
        if (m_timer == null) {
            m_timer = new Timer();
            m_timer.schedule(new SideBarUpdateTimerTask(), SIDEBAR_OVERLAY_HIDE_TIMEOUR_MS);
        } else {
            resetTimer();
        }
    }
    public synchronized void setAccessibilityService(IWLAccessibilityService svc) {
        // Services are keyed by their own ID, so a later service with the same ID replaces the
        // earlier one; a remote failure reading the ID leaves the map as it was.
        if (svc != null) {
            try {
                MCSLogger.log(MCSLogger.eWarning, TAG, "setAccessibilityService: " + svc.getAccessibilityServiceID());
                m_accessibilityServiceMap.put(svc.getAccessibilityServiceID(), svc);
            } catch (RemoteException e) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "getAccessibilityServiceID failed!", e);
            }
        }
    }

    public void setNotificationListenerService(IWLNotificationListenerService svc) {
        // Moves the notification registration from the old service to the new one. Passing null
        // during a session ends mirroring and returns to the host home.
        if (m_notificationListenerService != null) {
            try {
                m_notificationListenerService.unregisterNotification(m_nlServiceNotification);
            } catch (RemoteException e) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "setNotificationListenerService: unregisterNotification encountered a remote exception!", e);
            }
        }

        m_notificationListenerService = svc;

        if (m_notificationListenerService != null) {
            try {
                m_notificationListenerService.registerNotification(m_nlServiceNotification);
            } catch (RemoteException e) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "setNotificationListenerService: registerNotification encountered a remote exception!", e);
            }
        } else {
            if (isAppMirroringStarted()) {
                stopMirroringAndGoHome();
            }
        }
    }
    public synchronized void onAccessibilityServiceDisconnected(String id) {
        MCSLogger.log(MCSLogger.eWarning, TAG, "onAccessibilityServiceDisconnected: " + id);
        // After removal, a session keeps running only if the no-touch service is still present, in
        // which case the keyboard restriction is re-applied to it; otherwise mirroring stops.
        m_accessibilityServiceMap.remove(id);

        if (isAppMirroringStarted()) {
            IWLAccessibilityService svc = getActiveAccessibilityService();
            if (svc != null) {
                try {
                    if (m_shouldRestrictKeyboard) {
                        svc.blockKeyboard();
                    } else {
                        svc.allowKeyboard();
                    }
                } catch (RemoteException ex) {
                }
            } else {
                stopAppMirroring();
            }
        }

        // The overlay gets the active service, or null, whether or not mirroring is running.
        m_mirrorOverlay.setAccessibilityService(getActiveAccessibilityService());
    }

    private synchronized IWLAccessibilityService getActiveAccessibilityService() {
        // Only this ID counts as active. Other services in the map are stored but not used by this
        // class.
        return m_accessibilityServiceMap.get("WLAccessibilityNoTouchService");
    }

    public void simulateBackButtonPress() {
        // Back and Home presses need the no-touch accessibility service; without it these methods
        // do nothing.
        IWLAccessibilityService svc = getActiveAccessibilityService();
        if (svc != null) {
            try {
                svc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
            } catch (RemoteException ex) {
                MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Failed to simulate back button press!", ex);
            }
        }
    }

    public void simulateHomeButtonPress() {
        IWLAccessibilityService svc = getActiveAccessibilityService();
        if (svc != null) {
            try {
                svc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
            } catch (RemoteException ex) {
                MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Failed to simulate home button press!", ex);
            }
        }
    }

    @Override
    public void onCurrentApplicationChanged(String packageID, WLServiceAppInfo appInfo) {
        // App changes outside a session are ignored entirely, including the package bookkeeping at
        // the end.
        if (!isAppMirroringStarted()) {
            return;
        }

        // Inform the service user that the current application has changed
        synchronized (this) {
            if (m_servicePrivateListener != null) {
                try {
                    if (appInfo != null) {
                        m_servicePrivateListener.onCurrentApplicationChanged(appInfo.getId());
                    } else {
                        m_servicePrivateListener.onCurrentApplicationChanged(packageID);
                    }
                } catch (RemoteException ex) {
                    MCSLogger.log(TAG, "Failed to send application changed callback");
                }
            }
        }

        if (!isGenericMirroringApp(m_requestedApp)) {
            boolean hasAppInfo = appInfo != null;
            // With no requested app, no app info is the requested one.
            boolean isRequestedAppInfo = appInfo != null && m_requestedApp != null && m_requestedApp.getId().equals(appInfo.getId());

            // Computed before the checks below so a WebLink launcher package can prevent the stop
            // branch.
            m_isWebLinkLauncherAppActive = isWebLinkLauncherAppActive(packageID);

            // if there is an app launched for mirroring, wait until this app is started and then hide
            // the loading overlay and display the mirrored screen
            if (m_waitForMirroredAppToLaunch) {
                // if the current package ID is for the requested app, stop waiting
                if (isRequestedAppInfo) {
                    // The awaited app is current: the wait flag clears, the loading overlay hides
                    // after 1500 ms, and the mirror is shown.
                    m_waitForMirroredAppToLaunch = false;
                    hideLoadingOverlay();
                    showMirrorOverlay();
                }
            } else if (!isRequestedAppInfo || !hasAppInfo) {
                // if the current package ID is not for the requested app or it's not info for
                // a registered app, and if there isn't an app from the list to launch, stop mirroring
                // but only if there is no other WebLink launcher instance working.
                if (!m_waitForMirroredAppToLaunch && !m_isWebLinkLauncherAppActive) {
                    // Example: requested app A was shown, the user switches to package B that has
                    // no app info, and no WebLink launcher has been seen. The session stops and
                    // the host home opens.
                    stopMirroringAndGoHome();
                }
            }
        } else if (m_waitForTheLauncher) {
            // For the generic app the wait ends on any launcher package, matching the Home press
            // sent at start.
            if (AppDetector.isLauncherPackageName(m_context, packageID)) {
                m_waitForTheLauncher = false;
                hideLoadingOverlay();
                showMirrorOverlay();
            }
        }

        // Stored after the checks, so isWebLinkLauncherAppActive sees both the previous and the
        // new package.
        m_currentPackageID = packageID;
    }

    private boolean isWebLinkLauncherAppActive(String packageID) {

        // Once true, the flag stays true until mirroring stops, because its own previous value is
        // part of the OR.
        return AppDetector.isWebLinkLauncherApp(m_currentPackageID) ||
                m_isWebLinkLauncherAppActive ||
                AppDetector.isWebLinkLauncherApp(packageID);
    }

    /**
     * Receives cast-stopped and application-changed callbacks; it is read under the same monitor
     * in onCurrentApplicationChanged.
     */
    public synchronized void setServicePrivateListener(IWLServicePrivateNotification listener) {
        m_servicePrivateListener = listener;
    }

    @Override
    public void onKeyboardRequested() {
        // The popup is shown only during a session with the keyboard restricted and no
        // driver-distraction dialog visible. The request flag is set regardless, until the
        // dialog's OK or stopAppMirroring clears it.
        if (isAppMirroringStarted() && m_shouldRestrictKeyboard) {
            if (m_driverDistractionDialog == null || !m_driverDistractionDialog.isVisible()) {
                showDriverDistractionPopup(true);
            }
        }

        MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "onKeyboardRequested! shouldRestrictKeyboard=" + m_shouldRestrictKeyboard);
        m_isKeyboardRequested = true;
    }

    private boolean checkShouldRestrictProjection(EDriverRestrictionLevel level) {
        // get the driver distraction level from the requested app or the applications manager
        EDriverRestrictionLevel maxRestrictionLevel = EDriverRestrictionLevel.DRL_FULL;
        if (m_requestedApp != null) {
            if (!isGenericMirroringApp(m_requestedApp)) {
                maxRestrictionLevel = m_requestedApp.getMaxDDRLevel();
            } else {
                WLServiceAppInfo appInfo = m_serviceAppManager.getAppInfoForId(m_requestedApp.getId());
                if (appInfo == null) {
                    appInfo = m_serviceAppManager.getAppInfoForStartURL("wlmirror://");
                }

                if (appInfo != null) {
                    maxRestrictionLevel = appInfo.getMaxDDRLevel();
                }
            }
        }

        return maxRestrictionLevel.ordinal() < level.ordinal();
    }

    public void onRestrictionLevelChanged(EDriverRestrictionLevel level) {
        MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "onRestrictionLevelChanged: " + level.name());

        // Keyboard restriction starts at DRL_MINOR by ordinal, independent of the requested app.
        m_shouldRestrictKeyboard = level.ordinal() >= EDriverRestrictionLevel.DRL_MINOR.ordinal();
        m_shouldRestrictProjection = checkShouldRestrictProjection(level);

        m_currentDDRestrictionLevel = level;

        if (isAppMirroringStarted()) {
            if (m_shouldRestrictProjection) {
                showDriverDistractionPopup(false);
            } else {

                // Try to control the keyboard
                try {
                    IWLAccessibilityService svc = getActiveAccessibilityService();
                    if (svc != null) {
                        if (m_shouldRestrictKeyboard) {
                            svc.blockKeyboard();

                            MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "onRestrictionLevelChanged: should restrict keyboard! Keyboard visible: " + m_isKeyboardRequested);

                            // A keyboard requested earlier gets the keyboard warning now instead
                            // of on the next request.
                            if (m_isKeyboardRequested) {
                                if(isGenericMirroringApp(m_requestedApp) && !m_shouldRestrictProjection)
                                    showDriverDistractionPopup(true);
                                else if(!isGenericMirroringApp(m_requestedApp))
                                    showDriverDistractionPopup(true);
                            }
                        } else {
                            svc.allowKeyboard();
                        }
                    }
                } catch (RemoteException ex) {
                    MCSLogger.log(MCSLogger.eWarning, TAG, "onRestrictionLevelChanged: failed to control the keyboard.", ex);
                }
            }
        }
        // The popup is dismissed only when neither projection nor keyboard is restricted, whether
        // or not a session runs.
        if( !m_shouldRestrictProjection && !m_shouldRestrictKeyboard)
        {
            dismissDriverDistractionPopup();
        }
    }

    @Override
    public void onDriverDistractionFlagsChanged(int flags) {

    }

    public void setIsHostForeground(boolean isForeground) {
        // The host coming to the foreground ends the session unless it is still waiting for the
        // requested app. Going to the background dismisses the driver-distraction popup when the
        // keyboard is not restricted.
        if (isAppMirroringStarted()) {
            // if the host app comes to the foreground, and the launched app for mirroring
            // failed to start, stop mirroring
            if (isForeground) {
                if (!m_waitForMirroredAppToLaunch) {
                    stopAppMirroring();
                }
            } else if (!m_shouldRestrictKeyboard) {
                dismissDriverDistractionPopup();
            }
        }
    }






    /**
     * Sets the mode without refitting or updating the button image; callers trigger
     * updateCaptureDisplay themselves.
     */
    void setScreenStretchMode(EScreenStretchMode screenStretchMode) {
        m_screenStretchMode = screenStretchMode;
    }

    Rect makeRectWithAspectRatioInsideRect(float aspectRatio, Rect r) {
        // Fits a rectangle of the given aspect inside r, centred. A wider image keeps r's width
        // and a narrower one keeps r's height. An equal aspect returns r's size unchanged.
        float windowAspectRatio = (float) r.width() / (float) r.height();


        boolean isATCManufacturer = m_manufacturer != null && m_manufacturer.compareTo(MANUFACTURER_NAME_MULTILASER) == 0;
        float relativeAspectLimit = 0.2F;
        // For the special-cased manufacturer the ratio is clamped near the window ratio. For
        // window 2.0 the limit is 0.4, so an image aspect of 2.5 becomes 2.4, giving height =
        // width/2.4. Narrower images are bounded below by 1/2.0-0.4 = 0.1.
        float absoluteAspectLimit = windowAspectRatio*relativeAspectLimit;
        int finalWidth = r.width();
        int finalHeight = r.height();
        if (isATCManufacturer && aspectRatio > windowAspectRatio) {
            float limitedAspectRatio =  Math.min(aspectRatio, (windowAspectRatio + absoluteAspectLimit) );
            finalHeight = (int) (r.width() / limitedAspectRatio);
        }else if(isATCManufacturer && aspectRatio < windowAspectRatio) {
            float limitedAspectRatio = Math.max(aspectRatio, (1/windowAspectRatio - absoluteAspectLimit));
            finalWidth = (int) (r.height() * limitedAspectRatio);

        }else if(aspectRatio > windowAspectRatio) {
            finalHeight = (int) (r.width() / aspectRatio);
        }else if(aspectRatio < windowAspectRatio) {
            finalWidth = (int) (r.height() * aspectRatio);
        }

        MCSLogger.log(TAG, "makeRectWithAspectRatio:" + isATCManufacturer +
                " imageAspect=" + aspectRatio + " targetAspect=" + windowAspectRatio +
                " limit=[" + (windowAspectRatio - absoluteAspectLimit) + "<->" + (windowAspectRatio + absoluteAspectLimit) +
                " alt-limit=[" + ((float)1/windowAspectRatio - absoluteAspectLimit) + "<->" + ((float)1/windowAspectRatio + absoluteAspectLimit) +
                "] final=" + (float) finalWidth / (float) finalHeight);

        // Centering: the 553-high result in a 600-high area gives top + 300 - 276.5 = top+23 after
        // truncation.
        int newPosX = (int) (r.left + r.width() / 2.0F - finalWidth / 2.0F);
        int newPosY = (int) (r.top + r.height() / 2.0F - finalHeight / 2.0F);

        MCSLogger.log(TAG, "makeRectWithAspectRatio:" + newPosX + "," + newPosY);

        return new Rect(newPosX, newPosY, newPosX + finalWidth, newPosY + finalHeight);
    }

    private void hideLoadingOverlay() {
        // Posts the same runnable object as the 5000 ms start-time fallback, so it also clears
        // both wait flags when it runs.
        m_mainThreadHandler.postDelayed(m_hideLoadingOverlayRunnable, LOADING_OVERLAY_HIDE_TIME);
    }

    /**
     * Hides the loading overlay and stops waiting for the requested app or the launcher.
     */
    private Runnable m_hideLoadingOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing both wait flags here ends any app or launcher wait, whether this runs from
            // the fallback or from detection.
            m_loadingOverlay.hide();

            m_waitForMirroredAppToLaunch = false;
            m_waitForTheLauncher = false;
        }
    };

    private Runnable m_dismissNotificationPostedPopupRunnable = new Runnable() {
        @Override
        public void run() {
            // Dismissal also re-requests HID input when a session runs and no driver-distraction
            // dialog is visible.
            dismissNotificationPostedPopup();
        }
    };

    /**
     * Builds the driver-distraction dialog. OK ends the session when projection is restricted and
     * clears the keyboard-request flag, and every dismissal re-requests HID input during a
     * session.
     */
    PopupOverlay createDriverDistractionDialog() {
        PopupOverlay driverDistractionDialog = new WLDialog.Builder().setMessage(R.string.dd_feature_not_available)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (m_shouldRestrictProjection) {
                            stopMirroringAndGoHome();
                        }

                        if (m_isKeyboardRequested) {
                            m_isKeyboardRequested = false;
                        }

                        dialog.dismiss();
                    }
                }).create();
        driverDistractionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Point point = new Point();
                m_defaultDisplay.getRealSize(point);

                if (isAppMirroringStarted()) {
                    if(m_mirrorOverlay.isNavBarVisible() && m_mirrorOverlay.shouldClipNavigationBar()) {
                        m_mirrorOverlay.getDisplaySizeWithoutNavigationBar(point);
                    }
                    requestHIDInput();
                }
            }
        });

        return  driverDistractionDialog;
    }

    /**
     * Acknowledgement dialog only: OK dismisses it, while the permission result receiver decides
     * whether it closes for good or changes its message.
     */
    PopupOverlay createAccessibilityPermissionDialog()
    {
        return new WLDialog.Builder().setMessage(R.string.enable_accessibility_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
    }

    PopupOverlay createOverlayPermissionDialog()
    {
        return new WLDialog.Builder().setMessage(R.string.give_overlay_permission)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
    }

    /**
     * The notification popup has no buttons; it closes through the auto-dismiss timer or
     * stopAppMirroring. The special-cased manufacturer gets its own layout.
     */
    PopupOverlay createNotificationPostedPopup() {
        if (m_manufacturer != null && m_manufacturer.compareTo(MANUFACTURER_NAME_MULTILASER) == 0) {
            return new WLDialog.Builder().setLayout(R.layout.popup_message_layout)
                    .setMessage(R.string.cast_notification_received).create();
        }

        return new WLDialog.Builder().setMessage(R.string.cast_notification_received).create();
    }

    /**
     * Shown when forcing the orientation fails after all retries, just before mirroring stops.
     */
    PopupOverlay createGenericErrorDialog() {
        return new WLDialog.Builder().setMessage(R.string.cast_failed_to_start)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
    }

    PopupOverlay createNotificationServicePermissionDialog()
    {
        return new WLDialog.Builder().setMessage(R.string.give_notification_access_permission)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
    }

    @Override
    public void onOrientationChanged(int rotation) {
        // Only a real rotation change re-sends HID geometry, because nav-bar clipping in
        // requestHIDInput depends on m_screenRotation.
        if(m_screenRotation != rotation) {
            m_screenRotation = rotation;
            requestHIDInput();
        }
    }

    /**
     * Runs on the projection thread when the projection is stopped from outside, ending the whole
     * session there.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            stopAppMirroring();
        }
    }

    /**
     * java.util.Timer runs this task on the timer's own background thread, not on the main thread.
     */
    private class SideBarUpdateTimerTask extends TimerTask {

        @Override
        public void run() {
            hideSideBar();
        }
    }

    void stopMirroringAndGoHome() {
        // Stops the session first, then activates the host app through the home scheme from
        // WLServiceSettings.
        MCSLogger.log(TAG, "stopMirroringAndGoHome!");

        stopAppMirroring();
        AppUtils.activateApp(WLServiceSettings.instance.getHomeScheme(), m_context, true);
    }

    /**
     * Package-private factory for the invisible view that carries the forced orientation.
     */
    LinearLayout createOrientationChanger() {
        return new LinearLayout(m_context);
    }

    /**
     * Any value other than portrait or landscape is logged as UNDEFINED.
     */
    private String orientationToString(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return "PORTRAIT";
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "LANDSCAPE";
        }

        return "UNDEFINED";
    }

    @Override
    public void onPaused() {
        // Called on the projection thread. The resumed notification is sent later by
        // updateCaptureDisplay's delayed check, not from onResumed.
        m_isMirroringPaused = true;
        notifyForOnMirroringPaused();

        super.onPaused();
    }

    @Override
    public void onResumed() {
        // Resume needs no handling here; updateCaptureDisplay clears m_isMirroringPaused instead.
        super.onResumed();
    }

    // package private methods
    IWLNLServiceNotification getNLServiceNotification() {
        return m_nlServiceNotification;
    }

    EDriverRestrictionLevel getCurrentDDRestrictionLevel() {
        return m_currentDDRestrictionLevel;
    }

    Handler getProjectionThreadHandler() {
        return m_projectionThreadHandler;
    }

    List<String> getNotifications() {
        // Returns the live list, so callers see and change the same instance that stopAppMirroring
        // clears.
        return m_notifications;
    }

    @Override
    public void onPopupOverlayShown(PopupOverlay overlay) {
        MCSLogger.log(TAG, "onPopupOverlayShown");
        if (isAppMirroringStarted()) {
            MCSLogger.log(TAG, "Stopping HID input");
            stopHIDInput();
        }
    }

    @Override
    public void onPopupOverlayDismissed(PopupOverlay overlay) {
        MCSLogger.log(TAG, "onPopupOverlayDismissed");
        if (isAppMirroringStarted() && PopupOverlay.getShowingPopupOverlaysCount() == 0) {
            MCSLogger.log(TAG, "Requesting HID input");
            requestHIDInput();
        }
    }

    /**
     * A null info or null id is not the generic app. Only the exact id "com.solrelio.wlcast"
     * matches.
     */
    public synchronized boolean isGenericMirroringApp(WLServiceAppInfo info) {
        boolean result = false;
        if (info != null) {
            String id = info.getId();
            if (id != null && id.equals("com.solrelio.wlcast")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Result of startAppMirroring; only MEC_NoError means the projection and overlays were set up.
     */
    public enum EMirroringErrorCode
    {
        MEC_NoError,
        MEC_RestrictedByDD,
        MEC_ExceptionOccurred,
        MEC_AlreadyStarted,
        MEC_MissingPermission
    }

    /**
     * Cycled by handleScreenOrientationButtonClick in the order Auto, LockLandscape, LockPortrait.
     */
    enum EOrientationMode
    {
        OM_LockPortrait,
        OM_LockLandscape,
        OM_Auto

    }

    enum EScreenStretchMode {
        PRESERVE_ASPECT_RATIO,
        FILL_SCREEN;

        /**
         * Wraps around by ordinal: FILL_SCREEN.next() returns PRESERVE_ASPECT_RATIO.
         */
        public EScreenStretchMode next() {
            if (ordinal() == EScreenStretchMode.values().length - 1) {
                return EScreenStretchMode.values()[0];
            }

            return EScreenStretchMode.values()[ordinal() + 1];
        }
    }

    ICommandHandler m_hidStatusCommandHandler = new ICommandHandler() {
        @Override
        public boolean handleCommand(Command baseCommand) {
            // Returns false for invalid commands, other IDs, invalid HID status payloads or when
            // no pointing-device handler exists; otherwise the handler's own result is returned.
            if (baseCommand.isValid() && baseCommand.getCommandID() == WLTypes.HID_STATUS_COMMAND_ID) {
                HIDStatusCommand hidStatusCommand = new HIDStatusCommand(baseCommand.getRawCommandData());
                if (!hidStatusCommand.isValid()) {
                    return false;
                }

                // Forward HID status command to HID remote pointing device handler
                if (m_remotePointingDeviceHandler != null) {
                    return m_remotePointingDeviceHandler.onHIDStatusCommandReceived(hidStatusCommand);
                }
            }
            return false;
        }
    };

    /**
     * Status changes from the pointing-device handler are received but not acted on.
     */
    private IHIDRemotePointingDeviceNotification m_remotePointingDeviceNotificationHandler = new IHIDRemotePointingDeviceNotification() {
        @Override
        public void onDeviceStatusChanged(IHIDRemotePointingDeviceHandler handler, IHIDRemotePointingDeviceHandler.ERemoteDeviceStatus status) {
            switch (status) {
                default:
                    break;
            }
        }
    };


    /**
     * Retries forcing the requested orientation if it has not changed yet, or aborts mirroring
     * once the retry count is exceeded.
     */
    private Runnable m_retryOrientationChangeRunnable = new Runnable() {
        @Override
        public void run() {
            MCSLogger.log(MCSLogger.eInfo, TAG, "Orientation change retry runnable ENTER");
            synchronized (AppMirroringManager.this) {
                // Acts only while a change is pending and unconfirmed. After two retries, which is
                // three attempts in about 5000 ms, it shows the error popup and ends mirroring.
                if (!m_isOrientationChanged && m_isChangingOrientation) {
                    if (m_orientationChangeFailCounter < MAX_ORIENTATION_CHANGE_RETRY_COUNT) {
                        MCSLogger.log(MCSLogger.ELogType.eWarning, TAG, "Failed to force orientation... Retrying ...");
                        ++m_orientationChangeFailCounter;
                        // The target is reset so forcePhoneScreenOrientation treats the request as
                        // new. Otherwise the "same orientation already forced" test would skip it.
                        // Retries request the orientation that was originally asked for.
                        int requestedOrientation = m_currentForcedOrientation;
                        m_currentForcedOrientation = Configuration.ORIENTATION_UNDEFINED;
                        forcePhoneScreenOrientation(requestedOrientation);
                    } else {
                        MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Failed to force orientation! Aborting ...");
                        showGenericErrorPopup();
                        stopMirroringAndGoHome();
                    }
                }
            }
            MCSLogger.log(MCSLogger.eInfo, TAG, "Orientation change retry runnable EXIT");

        }
    };
    /**
     * Instance fields initialise in declaration order, so the timeout uses the count above:
     * 5000/(2+1) = 1666 ms in integer division.
     */
    private int MAX_ORIENTATION_CHANGE_RETRY_COUNT = 2;
    private int ORIENTATION_CHANGE_RETRY_TIMEOUT_MS = (5000 /(MAX_ORIENTATION_CHANGE_RETRY_COUNT+1));
    private int m_orientationChangeFailCounter;
    private MediaProjectionCallback m_mediaProjectionCallback;

    /**
     * Thread that owns a Looper. getLooper blocks callers until run() has prepared it, so a
     * Handler can be built right after start().
     */
    static class LooperThread extends Thread {
        private Looper m_looper;
        private int m_priority;

        public LooperThread(String name) {
            super(name);
            m_priority = Process.THREAD_PRIORITY_DEFAULT;
        }

        public LooperThread(String name, int priority) {
            this(name);

            m_priority = priority;
        }

        @Override
        public void run() {
            // The looper is published under the thread's monitor and notifyAll wakes getLooper
            // waiters; the priority is applied before onLooperPrepared and the loop.
            Looper.prepare();
            synchronized (this) {
                m_looper = Looper.myLooper();
                notifyAll();
            }
            Process.setThreadPriority(m_priority);
            onLooperPrepared();
            Looper.loop();
        }

        Looper getLooper() {
            // Returns null before start or after the thread ends. Interrupts are swallowed and the
            // wait continues, and the wait also ends if the thread dies before publishing a
            // looper.
            if (!isAlive()) {
                return null;
            }

            // If the thread has been started, wait until the looper has been created.
            synchronized (this) {
                while (isAlive() && m_looper == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            return m_looper;
        }

        /**
         * quit drops pending messages; returns false when no looper is available.
         */
        public boolean quit() {
            Looper looper = getLooper();
            if (looper != null) {
                looper.quit();
                return true;
            }

            return false;
        }

        /**
         * quitSafely runs messages already due before ending the loop; returns false when no
         * looper is available.
         */
        public boolean quitSafely() {
            Looper looper = getLooper();
            if (looper != null) {
                looper.quitSafely();
                return true;
            }

            return false;
        }

        /**
         * Hook run on the thread after the looper exists and before the loop starts; it does
         * nothing here.
         */
        protected void onLooperPrepared() {

        }
    }


}
