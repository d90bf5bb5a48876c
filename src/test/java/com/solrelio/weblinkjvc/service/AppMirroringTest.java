/*
 * Exercises app mirroring end to end under Robolectric: WLService runs on a free loopback port,
 * the test connects over a socket as a head unit, and mirroring is driven through the
 * IWLServicePrivate binder. connectHeadUnit sends the handshake, features and identity frames and
 * starts a daemon reader that decodes HID requests and records frame sizes into queues. Results
 * are read from the car screen's children, the shadow window manager and started activities, and
 * timed behaviour is driven by idling the main looper for set durations. tearDown resets the
 * accessibility, notification listener and restriction state kept outside the service instance.
 */
package com.solrelio.weblinkjvc.service;

import static com.solrelio.mcs.connectionmanager.RecordedEvents.freePort;
import static com.solrelio.mcs.connectionmanager.RecordedEvents.connect;
import static com.solrelio.mcs.connectionmanager.RecordedEvents.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;


import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblink.core.driverdistration.EDriverRestrictionLevel;
import com.solrelio.weblink.driverdistraction.DriverDistractionManager_Private;
import com.solrelio.weblink.service.interfaces.IPermissionManager;
import com.solrelio.weblink.service.interfaces.IWLCastService;
import com.solrelio.weblink.service.interfaces.IPermissionResultReceiver;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.weblink.service.interfaces.IWLServicePrivateNotification;
import com.solrelio.wlcastservice.CastStatusRecorder;
import com.solrelio.wlcastservice.WLCastService;
import com.solrelio.wlhostappjvc.MainActivity;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLHostTest;
import com.solrelio.wlhostlib.popups.WLMessage;
import com.solrelio.wlhostlib.popups.WLMessageManager;
import com.solrelio.wlhostlib.webview_manager.WLWebViewManager;
import com.solrelio.wlhostlib.mirroring.WLHostAppMirroringManager;
import com.solrelio.wlhostlib.apps_manager.WLAndroidFileSystem;
import com.solrelio.wlhostlib.apps_manager.WLApplication;
import com.solrelio.wlhostlib.apps_manager.WLAppsManager;
import com.solrelio.wlhostlib.apps_manager.WLDebugAppManifest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AppMirroringTest {

    private int m_listenPort;
    private ServiceController<WLService> m_service;
    private IWLServicePrivate m_binder;
    private Socket m_headUnit;
    /**
     * Each HID request the head unit receives, decoded by the reader thread as two rectangles each
     * with a byte, then a width x height.
     */
    private final BlockingQueue<String> m_hidRequests = new LinkedBlockingQueue<>();
    /**
     * Filled by the private notification: each app ID as the current app changes, and stopped when
     * casting ends.
     */
    private final List<String> m_hostEvents = new ArrayList<>();
    /**
     * The payload length of each fill rectangle frame, so a test can check the frame size.
     */
    private final BlockingQueue<Integer> m_frames = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        m_listenPort = freePort();
        LoopbackSettings.use(m_listenPort);
        m_service = Robolectric.buildService(WLService.class).create();
        // The private interface's name selects which binder onBind returns.
        m_binder = IWLServicePrivate.Stub.asInterface(m_service.get().onBind(new Intent(IWLServicePrivate.class.getName())));
        m_binder.setServicePrivateNotification(new IWLServicePrivateNotification.Stub() {
            @Override
            public void onWebLinkCastStopped() {
                m_hostEvents.add("stopped");
            }

            @Override
            public void onCurrentApplicationChanged(String appID) {
                m_hostEvents.add(appID);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Tests that never connect a head unit leave the socket null.
        if (m_headUnit != null) {
            m_headUnit.close();
        }
        m_service.destroy();
        // The services a test connected do not outlive it.
        WLService.onAccessibilityServiceDisconnected(WLAccessibilityNoTouchService.ID);
        WLService.onNotificationListenerServiceChanged(null);
        DriverDistractionManager_Private.getInstance().setCurrentRestrictionLevel(EDriverRestrictionLevel.DRL_NONE);
    }

    @Test
    public void theHostStartsStopsAndQueriesMirroring() throws Exception {
        connectHeadUnit("Stand-in");
        // 0 means mirroring started; the app ID in the consent result names the app to launch.
        assertEquals(0, m_binder.startAppMirroring(projection("com.x")));
        assertTrue(m_binder.isAppMirroringStarted());
        // A second start while one is running returns 3.
        assertEquals(3, m_binder.startAppMirroring(projection("com.x")));
        m_binder.stopAppMirroring();
        assertFalse(m_binder.isAppMirroringStarted());
        // Stopping reports onWebLinkCastStopped once; no window event named a current app, so only
        // stopped is listed.
        assertEquals("[stopped]", m_hostEvents.toString());
    }

    @Test
    public void theCarScreenShowsLoadingThenThePictureAndTheHeadUnitIsAskedForTouch() throws Exception {
        connectHeadUnit("Stand-in");
        // com.x is registered with DRL_FULL as its highest allowed restriction level.
        catalog("com.x", "DRL_FULL");
        WLAccessibilityNoTouchService accessibility = accessibilityService();
        assertEquals(0, m_binder.startAppMirroring(projection("com.x")));
        // All three overlays are visible while the picture loads.
        assertEquals("[visible, visible, visible]", overlays());
        // The first HID request carries the picture's rectangle, the same one picture() gives
        // before fill mode, then (0,0,320,470), each followed by the byte 0, then 320x470.
        assertEquals("(285,0,611,480)0 (0,0,320,470)0 320x470", m_hidRequests.poll(5, TimeUnit.SECONDS));

        // Status 1 is logged as RDS_Connected; the frame is handled asynchronously, so the log is
        // awaited.
        send(WLTypes.HID_STATUS_COMMAND_ID, out -> out.writeInt(1));
        awaitTrue(() -> ShadowLog.getLogsForTag("HIDRemoteTouchHandler").toString().contains("HID status RDS_Connected"));

        // A window from the mirrored app reports com.x as the current app.
        accessibility.onAccessibilityEvent(windowOf("com.x"));
        assertEquals("[com.x]", m_hostEvents.toString());
        // After 1.5 s the last overlay hides while the first two stay visible.
        idle(1500);
        assertEquals("[visible, visible, invisible]", overlays());
    }

    @Test
    public void theControlBarFillsOrFitsGoesBackAndHomeAndCyclesTheOrientationLock() throws Exception {
        connectHeadUnit("Stand-in");
        catalog("com.x", "DRL_FULL");
        WLAccessibilityNoTouchService accessibility = accessibilityService();
        assertEquals(0, m_binder.startAppMirroring(projection("com.x")));
        assertEquals(R.drawable.icon_fill_screen, image(R.id.full_screen_mode_button));
        // Fit mode centres a picture 326 wide in x 96 to 800: (96 + 800 - 326) / 2 = 285, and 285
        // + 326 = 611.
        assertEquals(new Rect(285, 0, 611, 480), picture());
        click(R.id.full_screen_mode_button);
        assertEquals(R.drawable.icon_aspect, image(R.id.full_screen_mode_button));
        // Fill mode stretches the picture over x 96 to 800 and the whole height.
        assertEquals(new Rect(96, 0, 800, 480), picture());

        click(R.id.back_button);
        // Back is carried out as the accessibility service's global back action.
        assertEquals("[" + AccessibilityService.GLOBAL_ACTION_BACK + "]", shadowOf(accessibility).getGlobalActionsPerformed().toString());

        assertEquals(R.drawable.landscape_lock, image(R.id.screen_orientation_button));
        // Each press steps landscape lock, portrait lock, auto rotate and back to landscape lock.
        click(R.id.screen_orientation_button);
        assertEquals(R.drawable.portrait_lock, image(R.id.screen_orientation_button));
        click(R.id.screen_orientation_button);
        assertEquals(R.drawable.auto_rotate, image(R.id.screen_orientation_button));
        click(R.id.screen_orientation_button);
        assertEquals(R.drawable.landscape_lock, image(R.id.screen_orientation_button));

        click(R.id.home_button);
        assertFalse(m_binder.isAppMirroringStarted());
        assertEquals("wlhome://", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void thePhoneIsTurnedToTheLockedOrientationElseMirroringEndsWithAnError() throws Exception {
        connectHeadUnit("Stand-in");
        // No app ID is passed, so nothing is launched.
        assertEquals(0, m_binder.startAppMirroring(projection(null)));
        idle(0);
        // The first view added to the window manager asks the phone for landscape.
        View changer = ShadowWindowManagerImpl.class.cast(shadowOf(windowManager())).getViews().get(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ((WindowManager.LayoutParams) changer.getLayoutParams()).screenOrientation);
        idle(6000);
        assertFalse(m_binder.isAppMirroringStarted());
        assertEquals(text(R.string.cast_failed_to_start), popupText());
        assertEquals("wlhome://", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // OK dismisses the popup before the next try.
        m_service.get().m_carScreen.findViewById(R.id.popup_ok).performClick();
        assertEquals(0, m_binder.startAppMirroring(projection(null)));
        idle(0);
        // This time the configuration turns landscape and the service is told, so after 6 s
        // mirroring still runs and no popup shows.
        RuntimeEnvironment.setQualifiers("+land");
        m_service.get().onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        idle(6000);
        assertTrue(m_binder.isAppMirroringStarted());
        assertNull(popupText());

        // The portrait lock, which the phone does not take in time: the retry asks for portrait.
        click(R.id.screen_orientation_button);
        // idle(0) runs what the click posted; after 1.7 s the newest view added, the last in the
        // list, holds the current request.
        idle(0);
        idle(1700);
        List<View> views = ShadowWindowManagerImpl.class.cast(shadowOf(windowManager())).getViews();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ((WindowManager.LayoutParams) views.get(views.size() - 1).getLayoutParams()).screenOrientation);
    }

    @Test
    public void anAppOverItsDriverDistractionLimitIsRefusedWithAPopupThatTheLimitClears() throws Exception {
        connectHeadUnit("Stand-in");
        catalog("com.y", "DRL_NONE");
        // The current level is above com.y's DRL_NONE limit, so the start returns 1 and shows a
        // popup instead of mirroring.
        DriverDistractionManager_Private.getInstance().setCurrentRestrictionLevel(EDriverRestrictionLevel.DRL_FULL);
        assertEquals(1, m_binder.startAppMirroring(projection("com.y")));
        assertFalse(m_binder.isAppMirroringStarted());
        assertEquals(text(R.string.dd_feature_not_available), popupText());
        // Lowering the level clears the popup without any click.
        DriverDistractionManager_Private.getInstance().setCurrentRestrictionLevel(EDriverRestrictionLevel.DRL_NONE);
        assertNull(popupText());

        assertEquals(0, m_binder.startAppMirroring(projection("com.y")));
        DriverDistractionManager_Private.getInstance().setCurrentRestrictionLevel(EDriverRestrictionLevel.DRL_MINOR);
        assertEquals(text(R.string.dd_feature_not_available), popupText());
        m_service.get().m_carScreen.findViewById(R.id.popup_ok).performClick();
        assertFalse(m_binder.isAppMirroringStarted());
        assertEquals("wlhome://", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void whileRestrictedTheKeyboardIsBlockedAndAskingForItShowsAPopup() throws Exception {
        connectHeadUnit("Stand-in");
        catalog("com.x", "DRL_FULL");
        WLAccessibilityNoTouchService accessibility = accessibilityService();
        assertEquals(0, m_binder.startAppMirroring(projection("com.x")));
        DriverDistractionManager_Private.getInstance().setCurrentRestrictionLevel(EDriverRestrictionLevel.DRL_MINOR);
        // At DRL_MINOR the soft keyboard is hidden through the accessibility service, with no
        // popup yet.
        assertEquals(AccessibilityService.SHOW_MODE_HIDDEN, accessibility.getSoftKeyboardController().getShowMode());
        assertNull(popupText());

        AccessibilityEvent focus = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        focus.setPackageName("com.x");
        AccessibilityNodeInfo field = AccessibilityNodeInfo.obtain();
        field.setEditable(true);
        shadowOf(focus).setSourceNode(field);
        // Focus on an editable node of the mirrored app while restricted shows the keyboard popup.
        accessibility.onAccessibilityEvent(focus);
        assertEquals(text(R.string.dd_keyboard_not_available), popupText());

        DriverDistractionManager_Private.getInstance().setCurrentRestrictionLevel(EDriverRestrictionLevel.DRL_NONE);
        assertNull(popupText());
        // Back at DRL_NONE the popup clears, the keyboard mode returns to auto and mirroring goes
        // on.
        assertEquals(AccessibilityService.SHOW_MODE_AUTO, accessibility.getSoftKeyboardController().getShowMode());
        assertTrue(m_binder.isAppMirroringStarted());
    }

    @Test
    public void aMissingPermissionIsAskedForWithAPopup() throws Exception {
        final List<Integer> requested = new ArrayList<>();
        final IPermissionResultReceiver[] receiver = new IPermissionResultReceiver[1];
        // This manager knows only the overlay permission, as request code 5, and always reports it
        // missing.
        WLService.ms_appMirroringManager.setPermissionManager(new IPermissionManager.Stub() {
            @Override
            public int getOptionalPermissionRequestCode(String action) {
                return Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(action) ? 5 : -1;
            }

            @Override
            public boolean checkOptionalPermission(int requestCode) {
                return false;
            }

            @Override
            public void requestOptionalPermission(int requestCode) {
                requested.add(requestCode);
            }

            @Override
            public void registerPermissionResultReceiver(IPermissionResultReceiver permissionResultReceiver) {
                receiver[0] = permissionResultReceiver;
            }
        });
        // 4 means a permission is missing; the start requests code 5 and shows the permission
        // popup.
        assertEquals(4, m_binder.startAppMirroring(projection(null)));
        assertEquals("[5]", requested.toString());
        assertEquals(text(R.string.give_overlay_permission), popupText());
        // A granted result for code 5 is accepted and clears the popup.
        assertTrue(receiver[0].onPermissionResult(5, Activity.RESULT_OK, null));
        assertNull(popupText());
    }

    @Test
    public void aPostedNotificationShowsAPopupForAWhileAndLosingTheListenerEndsMirroring() throws Exception {
        // Set before connecting, so the configuration is already landscape when mirroring starts.
        RuntimeEnvironment.setQualifiers("+land");
        connectHeadUnit("Stand-in");
        WLNotificationListenerService listener = Robolectric.buildService(WLNotificationListenerService.class).create().get();
        listener.onListenerConnected();
        assertEquals(0, m_binder.startAppMirroring(projection(null)));
        listener.onNotificationPosted(new StatusBarNotification("com.z", "com.z", 1, null, 0, 0,
                new Notification(), Process.myUserHandle(), null, 0));
        assertEquals(text(R.string.cast_notification_received), popupText());
        // The popup is still there at 7.9 s and gone at 8 s, so it lasts 8 s from posting.
        idle(7900);
        assertEquals(text(R.string.cast_notification_received), popupText());
        idle(100);
        assertNull(popupText());

        listener.onListenerDisconnected();
        assertFalse(m_binder.isAppMirroringStarted());
        assertEquals("wlhome://", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void leavingTheMirroredAppOrLosingTheAccessibilityServiceEndsMirroring() throws Exception {
        connectHeadUnit("Stand-in");
        catalog("com.x", "DRL_FULL");
        WLAccessibilityNoTouchService accessibility = accessibilityService();
        assertEquals(0, m_binder.startAppMirroring(projection("com.x")));
        accessibility.onAccessibilityEvent(windowOf("com.x"));
        assertTrue(m_binder.isAppMirroringStarted());
        // Another package in front ends mirroring; the events list both apps, then the stop.
        accessibility.onAccessibilityEvent(windowOf("com.other"));
        assertFalse(m_binder.isAppMirroringStarted());
        assertEquals("[com.x, com.other, stopped]", m_hostEvents.toString());
        assertEquals("wlhome://", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // With no app requested, a registered app coming to the front ends mirroring too.
        assertEquals(0, m_binder.startAppMirroring(projection(null)));
        // com.x is registered in the catalog, so bringing it forward ends a session started for no
        // app.
        accessibility.onAccessibilityEvent(windowOf("com.x"));
        assertFalse(m_binder.isAppMirroringStarted());

        // This app (the WebLink launcher) in the front keeps a session on; the next session ends
        // when its app is left.
        String launcher = RuntimeEnvironment.getApplication().getPackageName();
        assertEquals(0, m_binder.startAppMirroring(projection("com.x")));
        // The launcher coming forward between visits of com.x does not count as leaving.
        for (String packageName : new String[] {launcher, "com.x", launcher}) {
            accessibility.onAccessibilityEvent(windowOf(packageName));
        }
        assertTrue(m_binder.isAppMirroringStarted());
        m_binder.stopAppMirroring();
        assertEquals(0, m_binder.startAppMirroring(projection("com.x")));
        accessibility.onAccessibilityEvent(windowOf("com.x"));
        // From a fresh start, com.x then another package ends mirroring, as in the first case.
        accessibility.onAccessibilityEvent(windowOf("com.other"));
        assertFalse(m_binder.isAppMirroringStarted());

        assertEquals(0, m_binder.startAppMirroring(projection("com.x")));
        // Unbinding the accessibility service ends mirroring.
        accessibility.onUnbind(new Intent());
        assertFalse(m_binder.isAppMirroringStarted());
    }

    @Test
    public void aNewHeadUnitDensityOrTheHeadUnitLeavingEndsMirroring() throws Exception {
        connectHeadUnit("Stand-in");
        assertEquals(0, m_binder.startAppMirroring(projection(null)));
        // New features with 120 dpi instead of the 160 sent on connect end mirroring; the end is
        // awaited since frames are handled asynchronously.
        send(WLTypes.CLIENT_FEATURES_COMMAND, out -> out.write("remotePointingDevice=single|dpiX=120|dpiY=120".getBytes()));
        awaitTrue(() -> !isStarted());

        assertEquals(0, m_binder.startAppMirroring(projection(null)));
        // Closing the head unit's socket ends mirroring as well.
        m_headUnit.close();
        awaitTrue(() -> !isStarted());
    }

    @Test
    public void anATCHeadUnitGetsTheControlBarOnTheRight() throws Exception {
        connectHeadUnit("ATC");
        // With the ATC manufacturer the control bar starts at x 720, on the right of the 800-wide
        // screen.
        assertEquals(720, m_service.get().m_carScreen.findViewById(R.id.side_bar).getLeft());
        assertEquals(0, m_binder.startAppMirroring(projection(null)));
        Rect picture = picture();
        // Fit mode keeps the picture within 0 to 720, left of the bar; the rectangle serves as the
        // failure message.
        assertTrue(picture.toString(), picture.left >= 0 && picture.right <= 720);
        click(R.id.full_screen_mode_button);
        assertEquals(R.drawable.shrink_screen_button, image(R.id.full_screen_mode_button));
        // Fill covers all of 0 to 720, and the button shows the shrink icon.
        assertEquals(new Rect(0, 0, 720, 480), picture());
    }

    @Test
    public void aHeadUnitSeesLoadingThenTheHomeAppWithItsMessagesInI420FramesWithoutMirroring() throws Exception {
        // The message manager is initialised with an activity; the repeating message targets the
        // home screen and its rule always allows it.
        WLMessageManager.getInstance().init(Robolectric.buildActivity(Activity.class).get());
        WLMessageManager.getInstance().addMessage(new WLMessage("home", null, null, WLMessage.WLMessageType.WLMessageTypeRepeating,
                WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationHomeScreen, null, "Welcome", new WLMessage.WLMessageCallback() {
                    @Override
                    public boolean activationRuleCheck(WLMessage.WLMessageDisplayLocation location) {
                        return true;
                    }

                    @Override
                    public void dismissed(WLMessage.WLMessageDisplayLocation location) {
                    }
                }, null, null));
        connectHeadUnit("Stand-in");
        WLWebViewManager webViews = WLHost.getInstance().getWebviewManager();
        // The host's web views are the car screen's child 0 as soon as a head unit connects,
        // before any app is current.
        assertEquals(webViews.getRootView(), m_service.get().m_carScreen.getChildAt(0));
        assertNull(webViews.getCurrentAppID());
        WLHostTest.downloadTheCatalogStandIn();
        List<WebView> pages = new ArrayList<>();
        for (int i = 0; i < webViews.getRootView().getChildCount(); i++) {
            pages.add((WebView) webViews.getRootView().getChildAt(i));
        }
        // Each page is told it finished loading its last URL; after that home is current and shows
        // the message.
        for (WebView page : pages) {
            ((ShadowWebView) shadowOf(page)).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        }
        assertEquals("home", webViews.getCurrentAppID());
        assertEquals("Welcome", ((TextView) webViews.getRootView().findViewById(R.id.popup_text)).getText().toString());
        idle(250);
        // One I420 frame of 800x480 holds 384000 luma bytes plus a quarter of that for each of two
        // chroma planes: 384000 * 3 / 2 = 576000.
        assertEquals(Integer.valueOf(800 * 480 * 3 / 2), m_frames.poll(5, TimeUnit.SECONDS));
        // The frame was sent without mirroring having started.
        assertFalse(m_binder.isAppMirroringStarted());
    }

    @Test
    public void theMainActivityOpensTheSettingsOfAPermissionThatMirroringMisses() throws Exception {
        handTheHostThisService();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        connectHeadUnit("Stand-in");
        accessibilityService();
        assertEquals(4, m_binder.startAppMirroring(projection(null)));
        // With MainActivity up, the missing overlay permission makes it open the overlay settings
        // for a result.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void theHostStartsACastSdkAppWithConsentAndALaunchTokenAndItHearsCastStartAndStop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        handTheHostThisService();
        WLCastService cast = Robolectric.buildService(WLCastService.class).create().get();
        // Binds to WLCastService are answered with the cast service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WLCastService.class),
                cast.onBind(new Intent(IWLCastService.class.getName())));
        CastStatusRecorder client = new CastStatusRecorder();
        client.register(cast, "com.sdk");
        WLHost.getInstance().getAppManager().addDebugApplication(new WLApplication(new WLDebugAppManifest("com.sdk",
                new JSONObject("{\"start_url\":\"wlcast://\",\"appInfo\":{\"appType\":\"WLAT_MirroredCastSDKApp\"}}"))));
        // Overlay and notification listener permissions are granted beforehand, so the start is
        // not refused for them.
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, WLNotificationListenerService.class).flattenToString());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        connectHeadUnit("Stand-in");
        accessibilityService();

        WLHostAppMirroringManager host = WLHost.getInstance().getAppMirroringManager();
        assertTrue(host.startAppMirroring("com.sdk", "sdk://start", "a=1"));
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Consent is requested through the activity with code 8776; the projection result is fed
        // back as OK.
        assertEquals(8776, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, projection(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(m_binder.isAppMirroringStarted());
        Intent launch = shadowOf(app).getNextStartedActivity();
        // The launch URI is the start URI with the query appended after ?, and a non-empty launch
        // token comes as an extra.
        assertEquals("sdk://start?a=1", launch.getDataString());
        assertTrue(launch.getStringExtra("launchTokenKey").length() > 0);
        host.stopAppMirroring();
        shadowOf(Looper.getMainLooper()).idle();
        // The SDK client hears true when the cast starts and false when it stops.
        assertEquals("[true, false]", client.m_statuses.toString());
    }

    /** Android's part: the app's own bind of the service gets this service. */
    private void handTheHostThisService() {
        Application app = RuntimeEnvironment.getApplication();
        // Every connection bound so far gets the service's private binder, as the system would
        // deliver it.
        for (ServiceConnection hostConnection : shadowOf(app).getBoundServiceConnections()) {
            hostConnection.onServiceConnected(new ComponentName(app, WLService.class), m_service.get().onBind(new Intent(IWLServicePrivate.class.getName())));
        }
    }

    private boolean isStarted() {
        try {
            return m_binder.isAppMirroringStarted();
        } catch (RemoteException e) {
            // Rethrown unchecked so the call fits in the lambdas given to awaitTrue.
            throw new AssertionError(e);
        }
    }

    private WindowManager windowManager() {
        return (WindowManager) m_service.get().getSystemService(Context.WINDOW_SERVICE);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The message of the popup on the car screen, or null. */
    private String popupText() {
        CarScreen screen = m_service.get().m_carScreen;
        // A popup, when present, is the last child; with none, the lookup finds no popup_text and
        // null is returned.
        TextView text = screen.getChildAt(screen.getChildCount() - 1).findViewById(R.id.popup_text);
        return text != null ? text.getText().toString() : null;
    }

    private void click(int id) {
        m_service.get().m_carScreen.findViewById(id).performClick();
    }

    private int image(int id) {
        // Drawables are compared by the resource they were created from.
        return shadowOf(((ImageView) m_service.get().m_carScreen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Where the mirrored picture is on the car screen. */
    private Rect picture() {
        // Child 2 of the car screen holds the picture as its first child.
        View picture = ((ViewGroup) m_service.get().m_carScreen.getChildAt(2)).getChildAt(0);
        return new Rect(picture.getLeft(), picture.getTop(), picture.getRight(), picture.getBottom());
    }

    private String overlays() {
        List<String> result = new ArrayList<>();
        // Children 1 to 3 are the overlays, reported in that order.
        for (int i = 1; i < 4; i++) {
            result.add(m_service.get().m_carScreen.getChildAt(i).getVisibility() == View.VISIBLE ? "visible" : "invisible");
        }
        return result.toString();
    }

    private WLAccessibilityNoTouchService accessibilityService() {
        WLAccessibilityNoTouchService service = Robolectric.buildService(WLAccessibilityNoTouchService.class).create().get();
        // create only runs onCreate; the connection is made by hand as the system would make it.
        service.onServiceConnected();
        return service;
    }

    private static AccessibilityEvent windowOf(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        return event;
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs what becomes due; 0 runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void catalog(String appID, String maxDDLevel) throws Exception {
        // A fresh apps manager holding one debug app replaces the service's, so tests set that
        // app's maxDDLevel.
        WLAppsManager apps = new WLAppsManager();
        apps.init(RuntimeEnvironment.getApplication(), new WLAndroidFileSystem());
        apps.addDebugApplication(new WLApplication(new WLDebugAppManifest(appID, new JSONObject(
                "{\"start_url\":\"" + appID + "://\",\"appInfo\":{\"platforms\":{\"android\":{\"maxDDLevel\":\"" + maxDDLevel + "\"}}}}"))));
        m_service.get().m_serviceAppManager.setAppsManager(apps);
    }

    /** The screen-capture consent's result; the app to launch (or none). */
    private Intent projection(String appID) {
        Bundle extras = new Bundle();
        // A bare Binder fills the media projection extra of the consent result.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        if (appID != null) {
            // With no app ID the launch extra is left out entirely.
            extras.putString("mirroring_launch_app_id", appID);
        }
        return new Intent().putExtras(extras);
    }

    /**
     * Display 800x480, multi-touch at 160 dpi, this manufacturer; HID requests are kept decoded.
     */
    private void connectHeadUnit(String manufacturer) throws Exception {
        m_headUnit = connect(m_listenPort);
        send(WLTypes.SESSION_HANDSHAKE_ID, out -> {
            out.writeInt(800);
            out.writeInt(480);
        });
        // The 160 dpi here matters: a later features frame with other dpi ends mirroring.
        send(WLTypes.CLIENT_FEATURES_COMMAND, out -> out.write("remotePointingDevice=multi|dpiX=160|dpiY=160".getBytes()));
        send(WLTypes.IDENTITY_COMMAND_ID, out -> {
            // The manufacturer is the fourth of thirteen modified UTF-8 strings, the position the
            // identity tests read it from.
            for (String field : new String[] {"id", "name", "", manufacturer, "model", "US", "1", "os", "1", "app", "vendor", "1", "1"}) {
                out.writeUTF(field);
            }
        });
        Thread reader = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(m_headUnit.getInputStream());
                while (true) {
                    int id = in.readUnsignedShort();
                    // The length prefix sizes the buffer, and readFully waits for the whole
                    // payload.
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    if (id == WLTypes.FILL_RECTANGLE_COMMAND_ID) {
                        m_frames.add(payload.length);
                    }
                    if (id == WLTypes.HID_REQUEST_COMMAND_ID) {
                        DataInputStream data = new DataInputStream(new java.io.ByteArrayInputStream(payload));
                        // Two rectangles and a width x height, in the string form the tests
                        // compare against.
                        m_hidRequests.add(rect(data) + " " + rect(data) + " " + data.readInt() + "x" + data.readInt());
                    }
                }
            } catch (IOException e) {
                // closed
            }
        });
        // A daemon, so a reader still blocked on read does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
        // The session handles commands in order: once it has found no handler for this one, the
        // mirroring has heard of the head unit.
        send(999, out -> { });
        // Frames are handled in order, so once the log names 999, every earlier frame has been
        // handled.
        awaitTrue(() -> ShadowLog.getLogsForTag("WLSession").toString().contains("no handler for command 999"));
        // The host's web views stand under the overlays (child 0).
        idle(0);
    }

    private static String rect(DataInputStream data) throws IOException {
        // Four ints printed as (a,b,c,d) followed by the next byte.
        return "(" + data.readInt() + "," + data.readInt() + "," + data.readInt() + "," + data.readInt() + ")" + data.readByte();
    }

    private interface Payload {
        void write(DataOutputStream out) throws IOException;
    }

    private void send(int id, Payload payload) throws IOException {
        // The payload is built first so its length can go in the header ahead of it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        payload.write(new DataOutputStream(bytes));
        DataOutputStream out = new DataOutputStream(m_headUnit.getOutputStream());
        out.writeShort(id);
        out.writeInt(bytes.size());
        out.write(bytes.toByteArray());
        out.flush();
    }



}
