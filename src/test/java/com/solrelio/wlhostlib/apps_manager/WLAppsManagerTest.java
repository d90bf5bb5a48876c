/*
 * Tests WLAppsManager against an HttpServer on loopback that serves stubs/catalog. A path listed
 * in m_edits gets the edited text instead, and a path with no file gets 404. manager() inits each
 * manager with the application and a file system, points it at the server, and installs a proxy
 * listener. That listener appends each callback's name and arguments to m_events, so assertions
 * compare those strings. processApplicationCatalog is followed directly by assertions, whereas a
 * download started with updateApplicationCatalog is polled through isAppDownloadInProgress.
 */
package com.solrelio.wlhostlib.apps_manager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solrelio.plugininterfaceslib.interfaces.IAppManifest;
import com.solrelio.plugininterfaceslib.interfaces.WLIconSet;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the apps manager against stubs/catalog served on loopback; m_edits replaces a file's text. */
@RunWith(RobolectricTestRunner.class)
public class WLAppsManagerTest {
    /**
     * A copy-on-write list, because callbacks of a background download can be added while the test
     * thread polls and reads.
     */
    private final List<String> m_events = new CopyOnWriteArrayList<>();
    /**
     * Keyed by request path, such as "/apps.json"; an edit is checked before the file on disk.
     */
    private final Map<String, String> m_edits = new HashMap<>();
    private HttpServer m_server;

    @Before
    public void serveCatalog() throws Exception {
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/", x -> {
            String edit = m_edits.get(x.getRequestURI().getPath());
            File file = new File("stubs/catalog", x.getRequestURI().getPath());
            byte[] body = edit != null ? edit.getBytes(UTF_8) : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            // A length of -1 sends the headers with no body, as a 404 needs.
            x.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) x.getResponseBody().write(body);
            x.close();
        });
        m_server.start();
    }

    @After
    public void stop() {
        m_server.stop(0);
    }

    /**
     * The first run must report a start, progress events and a finish. A second manager built
     * afterwards must restore the same catalog from its local cache, firing only onAppsChanged.
     */
    @Test
    public void aDownloadFillsTheCatalogCachesIconsAndBundlesAndANewManagerRestoresIt() throws Exception {
        WLAppsManager m = manager();
        m.updateApplicationCatalog();
        // Waits up to 500 rounds of 20 ms, about 10 seconds, for the background download.
        for (int i = 0; i < 500 && m.isAppDownloadInProgress(); i++) Thread.sleep(20);
        // The expected progress values use the stub zip's real size, so they follow whatever file
        // the stub holds.
        long zip = new File("stubs/catalog/app.zip").length();
        assertEquals("onAppDownloadStarted", m_events.get(0));
        assertTrue(m_events.containsAll(Arrays.asList("onAppDownloadProgress[1, 4, 0, 0]",
                "onAppDownloadProgress[1, 4, " + zip + ", " + zip + "]", "onAppDownloadProgress[4, 4, 0, 0]")));
        assertEquals("onAppDownloadFinished[true, true]", last());
        WLApplication radio = m.getAppWithID("radio");
        assertEquals("1.2", radio.getVersion());
        assertTrue(new File(radio.getLocalBundlePath() + radio.getIndexPath()).isFile());
        assertEquals(8, radio.getIconInfo("round").width);
        assertTrue(new File(radio.getIconLocalPath("round")).isFile());

        m_events.clear();
        WLAppsManager restored = manager();
        assertEquals("[onAppsChanged[true, true]]", m_events.toString());
        assertEquals("[com.solrelio.wlcast, radio, news]", ids(restored));
        assertEquals("home", restored.getHomeApplication().getAppID());
        assertEquals("weblink://radio", restored.getAppWithID("radio").getInternalStartURL());
    }

    @Test
    public void queriesFindAppsByUriAndLeaveOutHomeAndNativeAppsNotInstalled() throws Exception {
        WLAppsManager m = downloaded();
        m.addDebugApplication(new WLApplication(new WLDebugAppManifest("com.nav", new JSONObject("{\"start_url\":\"geo:0,0\"}"))));
        assertEquals("[com.solrelio.wlcast, radio, news]", ids(m));
        assertSame(m.getHomeApplication(), m.getAppFromUri("wlhome://"));
        assertEquals("com.solrelio.wlcast", m.getAppFromUri("wlcast://").getAppID());
        assertEquals("com.solrelio.wlcast", m.getAppFromUri("wlcast://com.solrelio.wlcast").getAppID());
        assertNull(m.getAppFromUri("wlcast://radio"));
        assertEquals("com.nav", m.getAppFromUri("weblink://com.nav").getAppID());
        assertEquals("radio", m.getAppFromUri("weblink://radio").getAppID());
        assertEquals("radio", m.getApplicationsAsJSON().getJSONObject(1).getString("appID"));
    }

    @Test
    public void aDebugAppSurvivesARefresh() throws Exception {
        // A refresh through processApplicationCatalog must keep the debug app and its debug flag.
        WLAppsManager m = manager();
        m.addDebugApplication(new WLApplication(new WLDebugAppManifest("dev", new JSONObject("{\"start_url\":\"/index.html\"}"))));
        m.processApplicationCatalog();
        assertTrue(m.getAppWithID("dev").isDebugApp());
        assertEquals("dev", m.getDebugApps().get(0).getAppInfo().getAppID());
    }

    @Test
    public void anAvailabilityChangeNotifiesOnce() throws Exception {
        // A second identical availability change must add no notification, so only one event is
        // recorded.
        WLAppsManager m = downloaded();
        m_events.clear();
        m.onAppAvailabilityChanged("radio", false);
        m.onAppAvailabilityChanged("radio", false);
        assertFalse(m.getAppWithID("radio").canActivate());
        assertEquals("[onAppsChanged[true, false]]", m_events.toString());
    }

    @Test
    public void aCastSdkAppIsACastApp() throws Exception {
        WLApplication app = new WLApplication(new WLAppManifest("sdk", new JSONObject(
                "{\"start_url\":\"wlcast://\",\"appInfo\":{\"appType\":\"WLAT_MirroredCastSDKApp\"}}"), false));
        assertTrue(app.isCastApp() && app.isCastSDKApp());
    }

    @Test
    public void updatingOneAppsBundleKeepsTheOtherAppsBundles() throws Exception {
        WLAppsManager m = downloaded();
        // One timestamp in apps.json is moved later, so only part of the catalog changes. After
        // re-processing, radio's bundle must still be on disk.
        m_edits.put("/apps.json", stub("apps.json").replace("2024-01-12T09:00:00", "2024-02-01T00:00:00"));
        m.processApplicationCatalog();
        assertEquals("onAppDownloadFinished[true, false]", last());
        assertTrue(new File(m.getAppWithID("radio").getLocalBundlePath(), "index.html").isFile());
    }

    @Test
    public void anAppIdEscapingTheCacheIsSkipped() throws Exception {
        // An ID of "../news" would resolve outside the bundles directory. The entry is dropped,
        // nothing is written there, and the download still finishes.
        m_edits.put("/apps.json", stub("apps.json").replace("\"news\"", "\"../news\""));
        WLAppsManager m = downloaded();
        assertEquals("onAppDownloadFinished[true, true]", last());
        assertEquals("[com.solrelio.wlcast, radio]", ids(m));
        assertFalse(new File(m.getLocalDirectory(), "bundles/news").exists());
    }

    @Test
    public void aFailedHomeDownloadReportsTheErrorAndKeepsTheCatalog() throws Exception {
        WLAppsManager m = downloaded();
        // An unparseable home.json must be reported as INVALID_RESPONSE while the catalog
        // downloaded earlier stays.
        m_edits.put("/home.json", "{");
        m.processApplicationCatalog();
        assertEquals("onAppDownloadFailed[INVALID_RESPONSE]", last());
        assertEquals("[com.solrelio.wlcast, radio, news]", ids(m));
    }

    @Test
    public void anInterruptedDownloadHasEndedWhenInterruptReturns() throws Exception {
        // The interrupt follows the start immediately. By the time it returns, no download may be
        // in progress and ABORTED must already have been reported.
        WLAppsManager m = manager();
        m.updateApplicationCatalog();
        m.interruptDownload();
        assertFalse(m.isAppDownloadInProgress());
        assertEquals("onAppDownloadFailed[ABORTED]", last());
    }

    @Test
    public void aVersionFileWithoutAVersionGivesNoVersion() throws Exception {
        WLAppsManager m = downloaded();
        File versionFile = new File(m.getAppWithID("radio").getLocalBundlePath(), "version.js");
        // The version file is rewritten as empty and then as the bare text "1.2". Each run must
        // finish with [false, false] and leave radio's version empty.
        for (String text : new String[]{"", "1.2"}) {
            Files.write(versionFile.toPath(), text.getBytes(UTF_8));
            m.processApplicationCatalog();
            assertEquals("onAppDownloadFinished[false, false]", last());
            assertEquals("", m.getAppWithID("radio").getVersion());
        }
    }

    @Test
    public void aFailedBundleWriteFailsTheDownload() throws Exception {
        // A file system whose writes to any index.html throw; the bundle download must then fail
        // as CORRUPT_BUNDLE.
        WLAppsManager m = manager(new WLAndroidFileSystem() {
            @Override
            public OutputStream openForWriting(File file, boolean append) throws IOException {
                return !file.getName().equals("index.html") ? super.openForWriting(file, append) : new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        throw new IOException("No space left on device");
                    }
                };
            }
        });
        m.processApplicationCatalog();
        assertEquals("onAppDownloadFailed[CORRUPT_BUNDLE]", last());
    }

    @Test
    public void anAppWithoutAppInfoComparesAndConvertsToJson() throws Exception {
        // A proxy manifest answers only name, index, last-modified date, icons, equals and
        // hashCode; every other method, app info included, returns null.
        IAppManifest manifest = (IAppManifest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IAppManifest.class}, (p, method, a) -> {
                    switch (method.getName()) {
                        case "getName": return "plain";
                        case "getIndex": case "hashCode": return 0;
                        case "getLastModified": return new Date(0);
                        case "getIcons": return new WLIconSet();
                        case "equals": return p == a[0];
                        default: return null;
                    }
                });
        WLApplication app = new WLApplication(manifest);
        WLApplication same = new WLApplication(manifest);
        // The bundle date is copied across before comparing, so the two apps differ in nothing the
        // test set.
        same.setBundleLastModifiedDate(app.getBundleLastModifiedDate());
        assertEquals(app, same);
        JSONObject json = app.asJSON();
        assertEquals("plain", json.getString("appID"));
        // With no app info, asJSON must still give the name as appID and an empty appInfo object.
        assertEquals(0, json.getJSONObject("appInfo").length());
    }

    private WLAppsManager manager() throws Exception {
        return manager(new WLAndroidFileSystem());
    }

    private WLAppsManager manager(IFileSystem fileSystem) throws Exception {
        WLAppsManager m = new WLAppsManager();
        m.init(RuntimeEnvironment.getApplication(), fileSystem);
        m.setupBackend("http://127.0.0.1:" + m_server.getAddress().getPort(), "phone-1");
        // The proxy handler always returns null, which fits the listener's callbacks that the
        // tests invoke.
        m.setNotification((IWLAppsManagerNotification) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IWLAppsManagerNotification.class},
                (p, method, a) -> m_events.add(method.getName() + (a != null ? Arrays.toString(a) : "")) ? null : null));
        return m;
    }

    private WLAppsManager downloaded() throws Exception {
        WLAppsManager m = manager();
        m.processApplicationCatalog();
        return m;
    }

    private String last() {
        return m_events.get(m_events.size() - 1);
    }

    private static String ids(WLAppsManager m) {
        // Lists IDs in catalog order, so assertions also check ordering.
        return m.getApplicationCatalog().stream().map(WLApplication::getAppID).collect(Collectors.toList()).toString();
    }

    private static String stub(String name) throws Exception {
        return new String(Files.readAllBytes(new File("stubs/catalog", name).toPath()), UTF_8);
    }
}
