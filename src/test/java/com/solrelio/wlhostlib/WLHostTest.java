/*
 * Tests the singleton host that the app builds at start, under Robolectric. Each test reaches the
 * host through WLHost.getInstance(), adds debug apps through its apps manager, shows them through
 * its webview manager, and then inspects the presenter's root view and the shadows of the web
 * views that appear there. Work posted to the main looper runs only when idle() is called, so the
 * helpers call it after each step that can post. A newly shown web view is found by comparing the
 * root's children before and after a call. Page events are driven by calling that view's
 * WebViewClient directly.
 */
package com.solrelio.wlhostlib;

import static com.solrelio.mcs.connectionmanager.RecordedEvents.connect;
import static com.solrelio.mcs.connectionmanager.RecordedEvents.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.solrelio.weblink.core.AppCatalog;
import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblink.core.commandhandling.AppCatalogCommand;
import com.solrelio.weblink.core.commandhandling.RawCommandData;
import com.solrelio.weblink.service.interfaces.IWLCastService;
import com.solrelio.weblinkjvc.service.LoopbackSettings;
import com.solrelio.weblinkjvc.service.WLService;
import com.solrelio.wlcastservice.CastStatusRecorder;
import com.solrelio.wlcastservice.WLCastService;
import com.solrelio.wlhostappjvc.MainActivity;
import com.solrelio.wlhostlib.apps_manager.WLApplication;
import com.solrelio.wlhostlib.apps_manager.WLAppsManager;
import com.solrelio.wlhostlib.apps_manager.WLDebugAppManifest;
import com.solrelio.wlhostlib.popups.WLMessageManager;
import com.solrelio.wlhostlib.webview_manager.WLSystemWebAppManager;
import com.solrelio.wlhostlib.webview_manager.WLWebView;
import com.solrelio.wlhostlib.webview_manager.WLWebViewManager;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The host as the app (HostApp) builds it at its start. */
@RunWith(RobolectricTestRunner.class)
public class WLHostTest {
    /**
     * Both fields are read when the test instance is built, after Robolectric has created the
     * application, so m_host is whatever WLHost.getInstance() returns at that point.
     */
    private final Application m_app = RuntimeEnvironment.getApplication();
    private final WLHost m_host = WLHost.getInstance();

    /**
     * Polls up to 250 times at 20 ms, about 5 seconds in all, while a catalog download is in
     * progress. It then runs the queued main-looper tasks so that callbacks from that download
     * have landed before a test touches the catalog. If the download is still running at the
     * limit, the loop simply ends.
     */
    @Before
    public void waitForTheStartsDownload() throws InterruptedException {
        for (int i = 0; i < 250 && m_host.getAppManager().isAppDownloadInProgress(); i++) {
            Thread.sleep(20);
        }
        idle();
    }

    /**
     * onTerminate must take both managers back to uninitialized; the installed-apps monitor only
     * has to exist after the start.
     */
    @Test
    public void theAppsStartBuildsTheHostAndItsEndTakesItDown() {
        assertTrue(m_host.getAppManager().isInitialized());
        assertTrue(m_host.getWebviewManager().isInitialized());
        assertNotNull(m_host.getInstalledAppsMonitor());
        m_app.onTerminate();
        assertFalse(m_host.getAppManager().isInitialized());
        assertFalse(m_host.getWebviewManager().isInitialized());
    }

    @Test
    public void aNativeAppsAvailabilityFollowsInstallsAndRemovals() throws Exception {
        // The start URL geo:0,0 gives a native app, and the broadcasts name the same package as
        // the app ID. Its availability must follow a removal and then an install.
        WLApplication nav = addApp("com.nav", "geo:0,0");
        m_app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.nav")));
        idle();
        assertFalse(nav.canActivate());
        // The package is put into the shadow package manager before the ADDED broadcast is sent,
        // so the broadcast and the installed state agree.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.nav";
        shadowOf(m_app.getPackageManager()).installPackage(info);
        m_app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.nav")));
        idle();
        assertTrue(nav.canActivate());
    }

    @Test
    public void aCatalogDownloadedAfterTheStartMarksANativeAppThatIsNotInstalledAsNotActivatable() throws Exception {
        downloadTheCatalogStandIn("\"com.acme.chat\": {\"name\": \"Chat\", \"start_url\": \"acmechat://open\", \"appInfo\": {\"appID\": \"com.acme.chat\"}},");
        assertFalse(m_host.getAppManager().getAppWithID("com.acme.chat").canActivate());
    }

    @Test
    public void aWebAppIsShownAndTheOldestRecentAppBeyondTheLimitIsTerminated() throws Exception {
        WLWebViewManager manager = m_host.getWebviewManager();
        // With a limit of 1 recent app, the sequence runs as follows. Showing b moves a into the
        // recent list. Showing c moves b there and pushes a past the limit, so a's view leaves the
        // root while c is current and visible.
        manager.setParam(WLWebViewManager.EWebViewParameter.MaxRecentApps, 1);
        WLWebView a = show(addApp("a", "https://a.test/"));
        assertEquals("https://a.test/", shadowOf(a).getLastLoadedUrl());
        assertEquals("a", manager.getCurrentAppID());
        assertEquals(View.VISIBLE, a.getVisibility());
        show(addApp("b", "https://b.test/"));
        WLWebView c = show(addApp("c", "https://c.test/"));
        assertNull(a.getParent());
        assertEquals("c", manager.getCurrentAppID());
        assertEquals(View.VISIBLE, c.getVisibility());
    }

    @Test
    public void aRecentAppShownAgainLeavesTheRecentListSoTheLimitKeepsIt() throws Exception {
        // With a limit of 2, showing a then b leaves b current and a recent. Re-showing a and then
        // b must move each out of the recent list, not add it a second time. After c is shown, the
        // list therefore holds only a and b, and a can still be brought back with its own URL.
        m_host.getWebviewManager().setParam(WLWebViewManager.EWebViewParameter.MaxRecentApps, 2);
        WLApplication appA = addApp("a", "https://a.test/");
        WLApplication appB = addApp("b", "https://b.test/");
        WLApplication appC = addApp("c", "https://c.test/");
        WLWebView a = show(appA);
        show(appB);
        m_host.getWebviewManager().showApplication(appA);
        m_host.getWebviewManager().showApplication(appB);
        assertEquals("https://a.test/", shadowOf(a).getLastLoadedUrl());
        show(appC);
        m_host.getWebviewManager().showApplication(appA);
        assertEquals("a", m_host.getWebviewManager().getCurrentAppID());
        assertEquals("https://a.test/", shadowOf(a).getLastLoadedUrl());
    }

    @Test
    public void backAndForwardGoToTheCurrentWebAppsHistory() throws Exception {
        // Back returns false while the view has no earlier entry. With two pushed entries, back
        // succeeds once and forward succeeds once; a second forward fails because the view is
        // already at the newest entry.
        IWLInputHandler input = m_host.getWLInputHandler();
        WLWebView a = show(addApp("a", "https://a.test/"));
        assertFalse(input.onBackEvent());
        shadowOf(a).pushEntryToHistory("https://a.test/");
        shadowOf(a).pushEntryToHistory("https://a.test/page");
        assertTrue(input.onBackEvent());
        assertTrue(input.onForwardEvent());
        assertFalse(input.onForwardEvent());
    }

    @Test
    public void aUrlThatNamesAnotherAppSwitchesToIt() throws Exception {
        WLWebView a = show(addApp("a", "https://a.test/"));
        addApp("b", "https://b.test/");
        assertFalse(client(a).shouldOverrideUrlLoading(a, request("https://a.test/page")));
        List<View> before = children();
        assertTrue(client(a).shouldOverrideUrlLoading(a, request("weblink://b")));
        assertEquals("https://b.test/", shadowOf(newWebView(before)).getLastLoadedUrl());
    }

    @Test
    public void theSystemAppShowsAWebAppsLoadErrorOverTheApps() throws Exception {
        show(addApp("a", "https://a.test/"));
        // b is shown without the helper so its page never finishes before the error arrives.
        List<View> before = children();
        m_host.getWebviewManager().showApplication(addApp("b", "https://b.test/"));
        WLWebView b = newWebView(before);
        // A host-lookup error on b's main-frame request makes the host drop b's view. It renders
        // an error page in the system app's web view through loadDataWithBaseURL, with the error
        // description in the HTML.
        client(b).onReceivedError(b, request("https://b.test/"), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "no host";
            }
        });
        assertNull(b.getParent());
        // The system app manager is reached through WLHost's private field m_systemAppManager.
        WLSystemWebAppManager systemApp = (WLSystemWebAppManager) field("m_systemAppManager");
        WLWebView system = systemApp.getSystemAppController().getWrapper().getWebView();
        assertTrue(shadowOf(system).getLastLoadDataWithBaseURL().data.contains("no host"));
        // Only after the error page reports finished does the system view have to be the topmost
        // child and visible.
        client(system).onPageFinished(system, "about:blank");
        assertEquals(system, lastChild());
        assertEquals(View.VISIBLE, system.getVisibility());
        assertEquals(WLSystemWebAppManager.ESystemScreen.WebAppError, systemApp.getCurrentScreen());
        // b's old view was dropped, so showing b again must add a fresh view that loads b's start
        // URL.
        List<View> again = children();
        m_host.getWebviewManager().showApplication(m_host.getAppManager().getAppWithID("b"));
        assertEquals("https://b.test/", shadowOf(newWebView(again)).getLastLoadedUrl());
    }

    @Test
    public void theHomePageGetsTheCatalogAndAnUpdateWhenItChanges() throws Exception {
        downloadTheCatalogStandIn();
        WLAppsManager appsManager = m_host.getAppManager();
        WLWebView home = show(appsManager.getHomeApplication());
        assertTrue(shadowOf(home).getLastLoadedUrl().endsWith("/index.html"));
        Object bridge = shadowOf(home).getJavascriptInterface("WebLinkHostAppsManager");
        // The bridge is an object the host registered as a JavaScript interface; setAccessible
        // lets the reflective call work even when its class is not public.
        Method catalog = bridge.getClass().getMethod("getApplicationCatalog");
        catalog.setAccessible(true);
        assertEquals(3, new JSONArray((String) catalog.invoke(bridge)).length());
        // The catalog has 3 entries before b is added and 4 after. Adding b must make the host
        // evaluate the emit('updated') script in the home view.
        assertTrue(shadowOf(home).getLastEvaluatedJavascript().contains("window.WebLink.appsManager"));
        addApp("b", "https://b.test/");
        assertEquals("WebLink.appsManager.emit('updated');", shadowOf(home).getLastEvaluatedJavascript());
        assertEquals(4, new JSONArray((String) catalog.invoke(bridge)).length());
    }

    @Test
    public void aPagesAnalyticsEventReachesTheAnalyticsManagerAndBadJsonIsDropped() throws Exception {
        // The analytics bridge takes an event name and a JSON string. An object payload is logged
        // under tag AnalyticsManager as "event tap {x=1}". The array "[1]" must produce no log
        // line, so the list holds exactly one entry.
        WLWebView a = show(addApp("a", "https://a.test/"));
        Object analytics = shadowOf(a).getJavascriptInterface("WebLinkHostAnalytics");
        Method logEvent = analytics.getClass().getMethod("logEvent", String.class, String.class);
        logEvent.setAccessible(true);
        logEvent.invoke(analytics, "tap", "{\"x\":1}");
        logEvent.invoke(analytics, "bad", "[1]");
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsManager")) {
            events.add(item.msg);
        }
        assertEquals("[event tap {x=1}]", events.toString());
    }

    @Test
    public void anErrorPopupIsShownOnTheHomeScreenAndItsDismissalRemembered() {
        // The message manager is given a plain activity; the popup is then read off the top of the
        // presenter's root view.
        WLMessageManager.getInstance().init(Robolectric.buildActivity(Activity.class).get());
        m_host.showErrorMessage(WLHost.EErrorMessage.EM_AppNotInstalled);
        View popup = lastChild();
        assertEquals(m_app.getString(R.string.app_not_installed),
                ((TextView) popup.findViewById(R.id.popup_text)).getText().toString());
        // Clicking OK must remove the popup and store a value under dismissed_on_home_hashes,
        // which is checked only as an integer string, possibly negative.
        popup.findViewById(R.id.popup_ok).performClick();
        assertNull(popup.getParent());
        String dismissed = PreferenceManager.getDefaultSharedPreferences(m_app).getString("dismissed_on_home_hashes", "");
        assertTrue(dismissed.matches("-?\\d+"));
    }

    @Test
    public void aCastSdkAppStartsTheCastServiceAndAnAppChangeStartsAndStopsItsCast() throws Exception {
        // The service is created directly and registered with the shadow application, so a
        // bindService for WLCastService receives this service's binder. The recorder registers for
        // "com.sdk" and collects the statuses sent to it.
        WLCastService service = Robolectric.buildService(WLCastService.class).create().get();
        shadowOf(m_app).setComponentNameAndServiceForBindService(new ComponentName(m_app, WLCastService.class),
                service.onBind(new Intent(IWLCastService.class.getName())));
        CastStatusRecorder client = new CastStatusRecorder();
        client.register(service, "com.sdk");

        // Adding an app of type WLAT_MirroredCastSDKApp must be enough for the host to start
        // WLCastService, which is checked among the started-service intents.
        m_host.getAppManager().addDebugApplication(new WLApplication(new WLDebugAppManifest("com.sdk", new JSONObject(
                "{\"start_url\":\"wlcast://\",\"appInfo\":{\"appType\":\"WLAT_MirroredCastSDKApp\"}}"))));
        idle();
        assertTrue(shadowOf(m_app).getAllStartedServices().stream()
                .anyMatch(intent -> intent.getComponent().getClassName().equals(WLCastService.class.getName())));
        WLCastServiceManager castManager = m_host.getWLCastServiceManager();
        // Making com.sdk current and then another app must report true and then false to the
        // registered client, in that order.
        castManager.onCurrentApplicationChanged("com.sdk");
        castManager.onCurrentApplicationChanged("com.other");
        idle();
        assertEquals("[true, false]", client.m_statuses.toString());
    }

    @Test
    public void aSubscribedHeadUnitGetsTheCatalogAndItsUpdates() throws Exception {
        addApp("a", "https://a.test/");
        // The port from freePort is passed to LoopbackSettings.use before WLService is created,
        // and the test's socket then connects to that same port as the head unit.
        int port = freePort();
        LoopbackSettings.use(port);
        ServiceController<WLService> service = Robolectric.buildService(WLService.class).create();
        Socket headUnit = connect(port);
        DataOutputStream out = new DataOutputStream(headUnit.getOutputStream());
        DataInputStream in = new DataInputStream(headUnit.getInputStream());
        AppCatalog subscribe = new AppCatalog();
        // The request carries msgID 7 and the auto-update flag, and the reply must echo both.
        subscribe.setMsgID((short) 7);
        subscribe.setFlags(AppCatalog.FLAG_AUTO_UPDATE);
        out.write(new AppCatalogCommand(subscribe).getRawCommandData().toBytes());
        AppCatalog reply = readCatalog(in);
        assertEquals(7, reply.getMsgID());
        assertEquals(AppCatalog.FLAG_AUTO_UPDATE, reply.getFlags());
        // Adding b must push an unsolicited catalog with msgID 0 that lists a then b.
        addApp("b", "https://b.test/");
        AppCatalog update = readCatalog(in);
        assertEquals(0, update.getMsgID());
        assertEquals(2, update.getFlags());
        assertEquals("a b", update.getApp(0).getAppID() + " " + update.getApp(1).getAppID());
        headUnit.close();
        service.destroy();
    }

    @Test
    public void aPagesLinkMirrorsACastAppOrShowsWhyTheAppDoesNotOpen() throws Exception {
        // The main activity runs its full lifecycle before the links are tried.
        Robolectric.buildActivity(MainActivity.class).setup();
        WLWebView a = show(addApp("a", "https://a.test/"));
        addApp("com.cast", "wlcast://");
        // A link to a wlcast app must send the mirrored-app launch broadcast, addressed to this
        // app's package, with the appID and appURL extras.
        assertTrue(client(a).shouldOverrideUrlLoading(a, request("weblink://com.cast")));
        List<Intent> broadcasts = shadowOf(m_app).getBroadcastIntents();
        Intent mirror = broadcasts.get(broadcasts.size() - 1);
        assertEquals(WLTypes.LAUNCH_MIRRORED_APP_BROADCAST + " " + m_app.getPackageName() + " com.cast wlcast://", mirror.getAction() + " "
                + mirror.getPackage() + " " + mirror.getStringExtra("appID") + " " + mirror.getStringExtra("appURL"));
        idle();
        // No service is bound here, so mirroring cannot start.
        assertEquals(m_app.getString(R.string.cast_failed_to_start), popupText());

        addApp("com.nav", "geo:0,0");
        m_app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.nav")));
        idle();
        assertTrue(client(a).shouldOverrideUrlLoading(a, request("weblink://com.nav")));
        assertEquals(m_app.getString(R.string.app_not_installed), popupText());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.nav";
        shadowOf(m_app.getPackageManager()).installPackage(info);
        m_app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.nav")));
        idle();
        // With checkActivities(true), Robolectric's startActivity throws when no activity
        // resolves, so launching the installed native app fails and the failed-to-start popup
        // appears.
        shadowOf(m_app).checkActivities(true);
        assertTrue(client(a).shouldOverrideUrlLoading(a, request("weblink://com.nav")));
        assertEquals(m_app.getString(R.string.app_failed_to_start), popupText());

        // An ID the catalog does not hold gets its own popup.
        assertTrue(client(a).shouldOverrideUrlLoading(a, request("weblink://nosuch")));
        assertEquals(m_app.getString(R.string.application_not_in_catalog), popupText());
    }

    @Test
    public void belowApi33OnlyTheAppItselfReachesItsLaunchMirroredAppReceiver() throws Exception {
        // SDK_INT is set to R only around setMainActivity, so the receiver is registered as on
        // devices below API 33. The finally block restores the real value even if the call throws.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            m_host.getAppMirroringManager().setMainActivity(Robolectric.buildActivity(Activity.class).get());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = "com.other";
        shadowOf(m_app.getPackageManager()).installPackage(info);
        // Old log lines are cleared so that only this test's broadcasts count.
        ShadowLog.clear();
        // A broadcast sent from another package's context must log nothing under
        // WLHostAppMirroringManager, while one addressed to this app's package must log the start
        // of mirroring.
        m_app.createPackageContext("com.other", 0).sendBroadcast(new Intent(WLTypes.LAUNCH_MIRRORED_APP_BROADCAST)
                .putExtra(WLTypes.LAUNCH_MIRRORED_APP_BROADCAST_EXTRA_APP_ID, "com.cast"));
        idle();
        assertTrue(ShadowLog.getLogsForTag("WLHostAppMirroringManager").isEmpty());
        m_app.sendBroadcast(new Intent(WLTypes.LAUNCH_MIRRORED_APP_BROADCAST).setPackage(m_app.getPackageName())
                .putExtra(WLTypes.LAUNCH_MIRRORED_APP_BROADCAST_EXTRA_APP_ID, "com.cast"));
        idle();
        assertEquals("startAppMirroring: appID: com.cast", ShadowLog.getLogsForTag("WLHostAppMirroringManager").get(0).msg);
    }

    /**
     * The catalog stand-in (stubs/catalog), served on a free port with the given apps' entries
     * (each ending in a comma) first in its apps.json, is downloaded.
     */
    public static void downloadTheCatalogStandIn(String... moreApps) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            File file = new File("stubs/catalog", x.getRequestURI().getPath());
            byte[] body = Files.readAllBytes(file.toPath());
            if (file.getName().equals("apps.json")) {
                // "\\{" escapes the regex brace. replaceFirst puts the extra entries right after
                // the file's first '{', so each entry needs a trailing comma before the existing
                // ones.
                body = new String(body, "UTF-8").replaceFirst("\\{", "{" + String.join("", moreApps)).getBytes("UTF-8");
            }
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        WLAppsManager appsManager = WLHost.getInstance().getAppManager();
        for (int i = 0; i < 250 && appsManager.isAppDownloadInProgress(); i++) {
            Thread.sleep(20);
        }
        appsManager.setupBackend("http://127.0.0.1:" + server.getAddress().getPort(), "phone-1");
        appsManager.updateApplicationCatalog();
        for (int i = 0; i < 500 && (appsManager.isAppDownloadInProgress() || appsManager.getHomeApplication() == null); i++) {
            Thread.sleep(20);
        }
        server.stop(0);
        idle();
    }

    private String popupText() {
        return ((TextView) lastChild().findViewById(R.id.popup_text)).getText().toString();
    }

    /**
     * Waits up to 100 rounds, each running the main looper and sleeping 50 ms, until a header's
     * worth of bytes is available. It then reads a frame: a short command ID, an int payload
     * length and that many payload bytes, big-endian as DataInputStream reads them. If the header
     * never arrives, readShort blocks until data or end of stream.
     */
    private static AppCatalog readCatalog(DataInputStream in) throws Exception {
        for (int i = 0; i < 100 && in.available() < RawCommandData.HEADER_SIZE; i++) {
            idle();
            Thread.sleep(50);
        }
        short commandID = in.readShort();
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        return new AppCatalogCommand(new RawCommandData(commandID, payload)).getAppCatalog();
    }


    /**
     * Builds a debug manifest holding only start_url and runs the main looper after adding it. It
     * returns the object the manager holds for that ID, not the one built here.
     */
    private WLApplication addApp(String appID, String startURL) throws Exception {
        WLApplication app = new WLApplication(new WLDebugAppManifest(appID,
                new JSONObject().put("start_url", startURL)));
        WLAppsManager appsManager = m_host.getAppManager();
        appsManager.addDebugApplication(app);
        idle();
        return appsManager.getAppWithID(appID);
    }

    /** Shows the app and lets its page finish loading. */
    private WLWebView show(WLApplication app) {
        List<View> before = children();
        m_host.getWebviewManager().showApplication(app);
        WLWebView view = newWebView(before);
        // Robolectric web views load nothing, so page completion is reported by hand with the URL
        // the view was last asked to load.
        client(view).onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        idle();
        return view;
    }

    private List<View> children() {
        List<View> views = new ArrayList<>();
        ViewGroup root = m_host.getWebViewPresenter().getRootView();
        for (int i = 0; i < root.getChildCount(); i++) {
            views.add(root.getChildAt(i));
        }
        return views;
    }

    /**
     * Takes the first root child that was not present before. It throws if no child was added or
     * if that child is not a WLWebView.
     */
    private WLWebView newWebView(List<View> before) {
        List<View> views = children();
        views.removeAll(before);
        return (WLWebView) views.get(0);
    }

    private Object field(String name) throws Exception {
        Field field = WLHost.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(m_host);
    }

    /**
     * The topmost child, where popups and the system app's view are expected to land.
     */
    private View lastChild() {
        ViewGroup root = m_host.getWebViewPresenter().getRootView();
        return root.getChildAt(root.getChildCount() - 1);
    }

    private static WebViewClient client(WLWebView view) {
        return shadowOf(view).getWebViewClient();
    }

    /**
     * A minimal main-frame GET with a user gesture and null headers, enough for the client
     * callbacks called here.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
