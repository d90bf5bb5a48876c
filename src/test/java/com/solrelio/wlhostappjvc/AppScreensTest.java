/*
 * Runs MainActivity with a WLService on a free port and drives its screens through the toolbar
 * menu, the navigation controller and the views. Helpers read the toolbar title and text button,
 * list rows built straight from the adapter, and the settings RecyclerView after a forced layout.
 * Apps are added as debug applications to the shared WLHost app manager. Each UI action is
 * followed by idling the main looper, so fragment transactions and list updates land before
 * asserting. A head unit can connect over a socket so the About screen gets an SDK version.
 */
package com.solrelio.wlhostappjvc;

import static com.solrelio.mcs.connectionmanager.RecordedEvents.connect;
import static com.solrelio.mcs.connectionmanager.RecordedEvents.discardInput;
import static com.solrelio.mcs.connectionmanager.RecordedEvents.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblinkjvc.service.LoopbackSettings;
import com.solrelio.weblinkjvc.service.WLService;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLHostTest;
import com.solrelio.wlhostlib.apps_manager.WLApplication;
import com.solrelio.wlhostlib.apps_manager.WLDebugAppManifest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The apps list, categories, accounts, settings menu, about, advanced and audio settings, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    /**
     * The process-wide WLHost instance, the same across all tests in the run.
     */
    private final WLHost m_host = WLHost.getInstance();
    private ActivityController<MainActivity> m_controller;
    private MainActivity m_activity;
    private ServiceController<WLService> m_service;
    private int m_listenPort;
    /**
     * Kept so endTheApp can close it; null when the test connected no head unit.
     */
    private Socket m_headUnit;

    @Before
    public void startTheApp() throws Exception {
        // The app's own start downloads from the catalog setting, where nothing listens.
        for (int i = 0; i < 250 && m_host.getAppManager().isAppDownloadInProgress(); i++) {
            // The wait stops after 250 x 20 ms = 5 s; the test goes on either way.
            Thread.sleep(20);
        }
        // Robolectric does not run the service that the app starts; it is created here.
        m_listenPort = freePort();
        // Set before the service is created, so connectHeadUnit reaches the port the service was
        // given.
        LoopbackSettings.use(m_listenPort);
        m_service = Robolectric.buildService(WLService.class).create();
        // setup() runs create, start, resume and visible, so the activity's views exist when the
        // queued work runs.
        m_controller = Robolectric.buildActivity(MainActivity.class).setup();
        m_activity = m_controller.get();
        idle();
    }

    @After
    public void endTheApp() throws Exception {
        if (m_headUnit != null) {
            m_headUnit.close();
        }
        m_service.destroy();
        RuntimeEnvironment.getApplication().onTerminate();
    }

    @Test
    public void theToolbarMenuOpensEachTopLevelScreen() {
        // Each pair is the menu item clicked and the destination expected; they differ only for
        // client information, where the item names a navigation whose current destination is then
        // clientInformationFragment.
        int[][] screens = {{R.id.debugSettingsPreferenceFragment, R.id.debugSettingsPreferenceFragment},
                {R.id.accountsFragment, R.id.accountsFragment}, {R.id.settingsFragment, R.id.settingsFragment},
                {R.id.advancedSettingsPreferenceFragment, R.id.advancedSettingsPreferenceFragment},
                {R.id.clientInformationNavigation, R.id.clientInformationFragment}, {R.id.wiFiP2PFragment, R.id.wiFiP2PFragment},
                {R.id.appsFragment, R.id.appsFragment}};
        for (int[] screen : screens) {
            // Each pass also compares title and button visibility joined in one string, so a
            // failure shows both.
            assertTrue(shadowOf(m_activity).clickMenuItem(screen[0]));
            idle();
            assertEquals(screen[1], nav().getCurrentDestination().getId());
            // Only the apps list and the accounts use the toolbar's button.
            assertEquals(nav().getCurrentDestination().getLabel() + " " + (screen[0] == R.id.appsFragment || screen[0] == R.id.accountsFragment),
                    title() + " " + (textButton().getVisibility() == View.VISIBLE));
        }
    }

    @Test
    public void theAppsListShowsTheCatalogsNameCategoryVersionAndIcon() throws Exception {
        // Loads a catalog holding Cast, News and Radio into the app manager before the rows are
        // read.
        WLHostTest.downloadTheCatalogStandIn();

        assertEquals("Apps", title());
        assertEquals("Filter", textButton().getText().toString());
        // A TreeSet sorts the names, so the check does not depend on list order.
        assertEquals("[Cast, News, Radio]", new TreeSet<>(names(rows())).toString());
        View radio = row("Radio");
        assertEquals("Media", text(radio, R.id.app_category));
        assertEquals("1.2", text(radio, R.id.app_version));
        assertEquals(8, ((BitmapDrawable) ((ImageView) radio.findViewById(R.id.app_icon)).getDrawable()).getBitmap().getWidth());
        assertEquals("Information", text(row("News"), R.id.app_category));
        // An app with no category shows an empty label.
        assertEquals("", text(row("Cast"), R.id.app_category));
    }

    @Test
    public void aVisibilitySwitchHidesOrShowsAnAppAndANotInstalledNativeAppOffersItsInstallLink() throws Exception {
        addApp("com.web", "Web", "social", "https://w.test/", "");
        addApp("com.nav", "Nav", "map/navigation", "geo:0,0", "https://install.test/nav");
        // The package-removed broadcast for com.nav marks that native app as not installed, so its
        // row offers the install link.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.nav")));
        idle();

        // rows() builds new views from the adapter on every call, so after a click the row is
        // fetched again to see its new state.
        SwitchCompat visible = row("Web").findViewById(R.id.switchButton);
        assertTrue(visible.isChecked());
        visible.performClick();
        idle();
        assertFalse(m_host.getAppManager().getAppWithID("com.web").isEnabled());
        assertFalse(((SwitchCompat) row("Web").findViewById(R.id.switchButton)).isChecked());
        ((SwitchCompat) row("Web").findViewById(R.id.switchButton)).performClick();
        idle();
        assertTrue(m_host.getAppManager().getAppWithID("com.web").isEnabled());

        View nav = row("Nav");
        // The not-installed native app shows no switch but the install link, whose click starts
        // ACTION_VIEW on its installURL.
        assertEquals(View.GONE, nav.findViewById(R.id.switchButton).getVisibility());
        assertEquals(View.VISIBLE, nav.findViewById(R.id.tvInstall).getVisibility());
        nav.findViewById(R.id.tvInstall).performClick();
        Intent install = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("https://install.test/nav", install.getDataString());
    }

    @Test
    public void categoriesFilterTheListAndAllClearsTheFilter() throws Exception {
        addApp("com.maps", "Maps", "map/navigation", "https://m.test/", "");
        addApp("com.music", "Music", "media/entertainment", "https://u.test/", "");
        addApp("com.help", "Help", "safety/help", "https://h.test/", "");

        // The text button, labelled Filter on the apps list, opens the categories screen.
        textButton().performClick();
        idle();
        assertEquals("Categories", title());
        assertEquals(View.GONE, textButton().getVisibility());
        // btnSearch filters to the Information category, which holds Help from safety/help.
        current().requireView().findViewById(R.id.btnSearch).performClick();
        idle();
        assertEquals("Information", title());
        assertEquals("[Help]", names(rows()).toString());
        assertEquals("All", textButton().getText().toString());

        // The button now reads All and returns to the unfiltered list.
        textButton().performClick();
        idle();
        assertEquals("Apps", title());
        assertTrue(names(rows()).containsAll(List.of("Help", "Maps", "Music")));

        textButton().performClick();
        idle();
        // btnMedia filters to Media, which holds Music from media/entertainment.
        current().requireView().findViewById(R.id.btnMedia).performClick();
        idle();
        assertEquals("Media", title());
        assertEquals("[Music]", names(rows()).toString());
    }

    @Test
    public void accountsLogInAndOutPerServiceAndAllOff() {
        go(R.id.accountsFragment);
        assertEquals("Accounts", title());
        assertEquals("All off", textButton().getText().toString());
        // The accounts list starts with three services, all logged out.
        assertEquals("[Calendar, Music, Podcasts]", names(rows()).toString());
        assertFalse(((SwitchCompat) row("Music").findViewById(R.id.switchButton)).isChecked());

        // Both clicks before idling: each switch acts on its own service, and the list is read
        // after the updates land.
        row("Music").findViewById(R.id.switchButton).performClick();
        row("Calendar").findViewById(R.id.switchButton).performClick();
        idle();
        assertTrue(((SwitchCompat) row("Music").findViewById(R.id.switchButton)).isChecked());
        // For a logged-in account the category text view shows the user name.
        assertEquals("driver", text(row("Music"), R.id.app_category));
        assertFalse(((SwitchCompat) row("Podcasts").findViewById(R.id.switchButton)).isChecked());

        // The old row view is kept: its label clears on the click itself, before idling rebuilds
        // the list.
        View music = row("Music");
        music.findViewById(R.id.switchButton).performClick();
        assertEquals("", text(music, R.id.app_category));
        idle();
        assertFalse(((SwitchCompat) row("Music").findViewById(R.id.switchButton)).isChecked());
        assertTrue(((SwitchCompat) row("Calendar").findViewById(R.id.switchButton)).isChecked());

        // The text button, All off, logs every account out.
        textButton().performClick();
        idle();
        for (View row : rows()) {
            assertFalse(((SwitchCompat) row.findViewById(R.id.switchButton)).isChecked());
        }
    }

    @Test
    public void theSettingsMenuOpensCastSettingsOnlyWithACastAppKeyboardsFaqAndAbout() throws Exception {
        go(R.id.settingsFragment);
        assertEquals("Settings", title());
        // Without a cast app there are three rows, so FAQ is at index 1.
        assertEquals("[Keyboards, FAQ, About]", settingsRows().toString());
        clickSettingsRow(1);
        assertEquals(R.id.faqFragment, nav().getCurrentDestination().getId());
        assertEquals(m_activity.getString(R.string.faq_text), text(current().requireView(), R.id.page_text));

        addApp("com.example.cast", "Cast", "", "wlcast://", "");
        go(R.id.settingsFragment);
        assertEquals("[WEBLINK Cast, Keyboards, FAQ, About]", settingsRows().toString());
        clickSettingsRow(0);
        assertEquals(R.id.WLCastSettingsFragment, nav().getCurrentDestination().getId());
        // Back to the settings screen, whose rows clickSettingsRow lays out again before clicking.
        nav().popBackStack();
        idle();
        clickSettingsRow(1);
        assertEquals(R.id.keyboardsFragment, nav().getCurrentDestination().getId());
        nav().popBackStack();
        idle();
        clickSettingsRow(3);
        assertEquals(R.id.aboutFragment, nav().getCurrentDestination().getId());
        // Recreated, the menu under About has no view until it shows again; it can be closed so.
        m_controller.recreate();
        m_controller.pause().stop().destroy();
    }

    @Test
    public void aboutShowsTheVersionTheHeadUnitsSdkVersionTheCopyrightYearAndTheNoticePages() throws Exception {
        // Connects first, so the device identity with SDK version 5.1 is known when About opens.
        connectHeadUnit("5.1");
        go(R.id.aboutNavigation);
        View about = current().requireView();
        assertEquals("About", title());
        assertEquals("2.9.2.13", text(about, R.id.tvVersion));
        assertEquals(View.VISIBLE, about.findViewById(R.id.layoutWLSDKVersion).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.separatorWLSDKVersion).getVisibility());
        assertEquals("5.1", text(about, R.id.tvWLSDKVersion));
        assertEquals("© 2019-2021 WebLink Host", text(about, R.id.tvCopyright));

        // The notice button opens a text page; back on About, the license button opens the web
        // content screen.
        about.findViewById(R.id.btnSourceSoftwareNotice).performClick();
        idle();
        assertEquals("Open source software", title());
        assertEquals(m_activity.getString(R.string.open_source_software_text), text(current().requireView(), R.id.page_text));
        nav().popBackStack();
        idle();
        current().requireView().findViewById(R.id.btnUserLicenseAgreement).performClick();
        idle();
        assertEquals(R.id.webContentFragment, nav().getCurrentDestination().getId());
        assertEquals("User license agreement", title());
    }

    @Test
    public void advancedSettingsClearTheCacheSaveTheMinimumVersionUrlAndReachTheirScreens() {
        go(R.id.advancedSettingsPreferenceFragment);
        assertEquals("Advanced", title());
        PreferenceFragmentCompat advanced = (PreferenceFragmentCompat) current();

        // Clear cache asks for confirmation; the positive button clears and shows a toast.
        advanced.findPreference(m_activity.getString(R.string.pref_key_clear_cache)).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm clear cache ?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(m_activity.getString(R.string.success_clear_browser_cache), ShadowToast.getTextOfLatestToast());

        // This dialog's view is the EditText, prefilled with the demo URL; the positive button
        // saves what it holds.
        advanced.findPreference(m_activity.getString(R.string.pref_min_supported_version_file_url)).performClick();
        AlertDialog url = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(url).getView();
        assertEquals(m_activity.getString(R.string.url_min_version_demo), input.getText().toString());
        input.setText("https://h.test/min.json");
        url.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://h.test/min.json", PreferenceManager.getDefaultSharedPreferences(m_activity)
                .getString(WLHostSettings.KEY_URL_MIN_SUPP_VERSION, ""));

        // Each pair is a row title string and the destination it opens; popBackStack returns to
        // Advanced each time, so current() is read again for each row.
        int[][] rows = {{R.string.audio_settings, R.id.audioSettingsPreferenceFragment},
                {R.string.debug_apps, R.id.debugAppsFragment},
                {R.string.securtiy, R.id.securityPreferenceFragment},
                {R.string.rating, R.id.ratingPreferenceFragment}};
        for (int[] row : rows) {
            ((PreferenceFragmentCompat) current()).findPreference(m_activity.getString(row[0])).performClick();
            idle();
            assertEquals(row[1], nav().getCurrentDestination().getId());
            nav().popBackStack();
            idle();
        }
    }

    @Test
    public void audioSettingsShowAndSaveThePrerollAndTheMuxOffset() {
        go(R.id.audioSettingsPreferenceFragment);
        assertEquals("Audio settings", title());
        SeekBarPreference preroll = seekBar(R.string.pref_key_audio_preroll);
        SeekBarPreference mux = seekBar(R.string.pref_key_video_mux_offset);
        // Values are slider positions and summaries are milliseconds; for the preroll each step is
        // 4 ms, so 50 shows 200 ms and 25 shows 100 ms.
        assertEquals(50, preroll.getValue());
        assertEquals("200 ms", preroll.getSummary().toString());
        assertEquals(28, mux.getValue());
        assertEquals("0 ms", mux.getSummary().toString());

        drag(preroll, 25);
        drag(mux, 50);
        assertEquals("100 ms", preroll.getSummary().toString());
        assertEquals("300 ms", mux.getSummary().toString());

        // Leaving and reopening the screen shows the stored values, not the ones still held by the
        // old fragment.
        nav().popBackStack();
        go(R.id.audioSettingsPreferenceFragment);
        assertEquals(25, seekBar(R.string.pref_key_audio_preroll).getValue());
        assertEquals("100 ms", seekBar(R.string.pref_key_audio_preroll).getSummary().toString());
        assertEquals("300 ms", seekBar(R.string.pref_key_video_mux_offset).getSummary().toString());
        // The preferences hold milliseconds, not positions: preroll position 25 is stored as 100,
        // and the mux position 50 as 300.
        assertEquals(100, PreferenceManager.getDefaultSharedPreferences(m_activity).getInt("audio_preroll", 0));
        assertEquals(300, PreferenceManager.getDefaultSharedPreferences(m_activity).getInt("video_mux_offset", 0));
    }

    /**
     * Mimics a drag: the change listener runs first and may refuse the value, and only an accepted
     * value is set; setValue alone would not call the listener.
     */
    private static void drag(SeekBarPreference seekBar, int position) {
        if (seekBar.callChangeListener(position)) {
            seekBar.setValue(position);
        }
    }

    private SeekBarPreference seekBar(int key) {
        return ((PreferenceFragmentCompat) current()).findPreference(m_activity.getString(key));
    }

    /** The head-unit stand-in's part: it connects to the service and sends its display size and identity. */
    private void connectHeadUnit(String sdkVersion) throws Exception {
        // Kept in the field so endTheApp closes it after the test.
        Socket headUnit = connect(m_listenPort);
        m_headUnit = headUnit;
        discardInput(headUnit);
        DataOutputStream out = new DataOutputStream(headUnit.getOutputStream());
        ByteArrayOutputStream identity = new ByteArrayOutputStream();
        DataOutputStream fields = new DataOutputStream(identity);
        // Thirteen length-prefixed UTF fields, the SDK version last.
        for (String field : new String[] {"id", "HU", "", "Maker", "M1", "US", "", "Linux", "4.2", "hu", "v", "1.0", sdkVersion}) {
            fields.writeUTF(field);
        }
        // The 8-byte handshake payload is width 800 then height 480, big-endian as ByteBuffer
        // writes by default.
        send(out, WLTypes.SESSION_HANDSHAKE_ID, ByteBuffer.allocate(8).putInt(800).putInt(480).array());
        send(out, WLTypes.IDENTITY_COMMAND_ID, identity.toByteArray());
        // Waits up to 250 x 20 ms = 5 s for the service to record the identity.
        for (int i = 0; i < 250 && WLHostAppUtils.getDeviceIdentity() == null; i++) {
            Thread.sleep(20);
        }
    }


    /**
     * Frames a message as a 2-byte ID, a 4-byte payload length, then the payload; writeShort keeps
     * only the low 16 bits of id.
     */
    private static void send(DataOutputStream out, int id, byte[] payload) throws Exception {
        out.writeShort(id);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    private void addApp(String appID, String name, String category, String startURL, String installURL) throws Exception {
        // The manifest's appInfo gives the app ID and install link; category and start_url decide
        // how the rows and settings treat the app.
        m_host.getAppManager().addDebugApplication(new WLApplication(new WLDebugAppManifest(appID, new JSONObject()
                .put("name", name).put("category", category).put("start_url", startURL)
                .put("appInfo", new JSONObject().put("appID", appID).put("installURL", installURL)))));
        idle();
    }

    private List<String> settingsRows() {
        RecyclerView list = current().requireView().findViewById(R.id.recycler_view_settings);
        // A RecyclerView has no child views until it is measured and laid out; 480x800 gives room
        // for the four rows the tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(text(list.getChildAt(i), R.id.tvLabel));
        }
        return labels;
    }

    private void clickSettingsRow(int position) {
        // Lays the list out first, so the child at position exists.
        settingsRows();
        RecyclerView list = current().requireView().findViewById(R.id.recycler_view_settings);
        list.getChildAt(position).performClick();
        idle();
    }

    private List<View> rows() {
        // Each view comes from getView with no view to reuse, so the rows are fresh views built
        // from the adapter's current data.
        ListView list = current().requireView().findViewById(R.id.listView);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private View row(String name) {
        for (View row : rows()) {
            if (text(row, R.id.app_name).equals(name)) {
                return row;
            }
        }
        // The failure lists the names present, to show what the list held instead.
        throw new AssertionError("no row " + name + " in " + names(rows()).toString());
    }

    private static List<String> names(List<View> rows) {
        List<String> names = new ArrayList<>();
        for (View row : rows) {
            names.add(text(row, R.id.app_name));
        }
        return names;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String title() {
        // The title is a custom text view inside the toolbar.
        return text(m_activity.findViewById(R.id.toolbar), R.id.custom_toolbar_title);
    }

    private TextView textButton() {
        return m_activity.findViewById(R.id.custom_toolbar_text_button);
    }

    private NavController nav() {
        return Navigation.findNavController(m_activity, R.id.nav_host_fragment);
    }

    private void go(int destination) {
        nav().navigate(destination);
        idle();
    }

    private Fragment current() {
        // The nav host's primary navigation fragment is the fragment of the current destination.
        return m_activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Runs the tasks queued on the main looper, such as fragment transactions, list updates and
     * Messenger deliveries.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
