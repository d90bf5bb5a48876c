/*
 * Tests drive the phone's screens against a live WLService on loopback: startService creates the
 * service on a free port and hands its binder both to the test (m_servicePrivate) and to every
 * service connection HostApp holds, and stopService destroys it after each test. Tests that need a
 * head unit open a socket to that port and write framed messages with send, then wait with
 * awaitTrue until the service has taken them in before opening screens. Screens are reached
 * through MainActivity's navigation or SettingsActivity intents, and settle, openRow and
 * currentFragment step the main looper and find the screen on top.
 */
package com.solrelio.wlhostappjvc;

import static com.solrelio.mcs.connectionmanager.RecordedEvents.freePort;
import static com.solrelio.mcs.connectionmanager.RecordedEvents.connect;
import static com.solrelio.mcs.connectionmanager.RecordedEvents.discardInput;
import static com.solrelio.mcs.connectionmanager.RecordedEvents.awaitTrue;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.service.interfaces.IWLKeyboardManager;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.weblink.service.interfaces.WLGenericDeviceParcelable;
import com.solrelio.weblinkjvc.service.LoopbackSettings;
import com.solrelio.weblinkjvc.service.WLService;
import com.solrelio.wlhostappjvc.wifi_p2p.IWiFiP2PNotificationReceiver;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.popups.WLMessage;
import com.solrelio.wlhostlib.popups.WLMessageManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The phone's client information, Wi-Fi P2P and SettingsActivity screens and its popups, run from
 * the app's start: HostApp from the manifest, bound to a running WLService that serves a head unit
 * on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientSettingsScreensTest {

    private Context m_app;
    /**
     * A port found free for this test; LoopbackSettings gets it before the service is created, and
     * the head unit connects to it.
     */
    private int m_listenPort;
    private ServiceController<WLService> m_service;
    /**
     * The service's private interface from the same binder HostApp receives, so the settings test
     * can compare the keyboard screen with the service's own keyboard list.
     */
    private IWLServicePrivate m_servicePrivate;

    @Before
    public void startService() throws Exception {
        m_app = RuntimeEnvironment.getApplication();
        m_listenPort = freePort();
        // Called before create(), so the loopback settings are already in place when the service
        // is created.
        LoopbackSettings.use(m_listenPort);
        m_service = Robolectric.buildService(WLService.class).create();
        IBinder binder = m_service.get().onBind(new Intent(IWLServicePrivate.class.getName()));
        m_servicePrivate = IWLServicePrivate.Stub.asInterface(binder);
        // HostApp bound the service when it started; its connection gets the service's binder.
        shadowOf(Looper.getMainLooper()).idle();
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            connection.onServiceConnected(new ComponentName(m_app, WLService.class), binder);
        }
    }

    @After
    public void stopService() {
        // Each test gets a new service on a new free port; destroying it here stops the previous
        // one.
        m_service.destroy();
    }

    @Test
    public void clientInformationShowsTheHeadUnitsIdentityFeaturesAndSizeAndThe480pFlag() throws Exception {
        try (Socket headUnit = connect(m_listenPort)) {
            // The service's output to the head unit is not examined in this test.
            discardInput(headUnit);
            DataOutputStream out = new DataOutputStream(headUnit.getOutputStream());
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            DataOutputStream fields = new DataOutputStream(payload);
            // The handshake payload is two ints, 800 then 480; the resolution screen later shows
            // them as width and height.
            fields.writeInt(800);
            fields.writeInt(480);
            send(out, WLTypes.SESSION_HANDSHAKE_ID, payload.toByteArray());
            // Three '|'-separated entries: "audio=1" becomes name "audio" with value "1", and
            // "bad", having no '=', becomes the third row with empty name and value.
            send(out, WLTypes.CLIENT_FEATURES_COMMAND, "audio=1|vr=0|bad".getBytes("UTF-8"));
            payload.reset();
            // No manufacturer (mandatory) and no multi-language name (optional).
            for (String field : new String[] {"HU-0042", "Head unit", "", "", "HU-1", "US", "0001",
                    "Linux", "6.1", "HeadUnit", "Vendor", "1.0", "5.1"}) {
                // Each field is written as a two-byte length then modified UTF-8 bytes, so an
                // empty string is just a zero length.
                fields.writeUTF(field);
            }
            send(out, WLTypes.IDENTITY_COMMAND_ID, payload.toByteArray());
            // Checking the system id, not just a non-null identity, waits for the identity this
            // socket sent.
            awaitTrue(() -> WEBLINK.getInstanceInternal().getClientIdentity() != null
                    && "HU-0042".equals(WEBLINK.getInstanceInternal().getClientIdentity().getSystemId()));

            MainActivity activity = startMainActivity().get();
            Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.clientInformationNavigation);
            settle();
            // Seven menu rows: identity, features, resolution, 480p, then the three information
            // pages at indices 4 to 6.
            assertEquals(7, ((RecyclerView) currentFragment(activity).requireView().findViewById(R.id.recycler_view))
                    .getAdapter().getItemCount());

            RecyclerView identity = openRow(activity, 0).requireView().findViewById(R.id.rvIdentityContent);
            // The identity list fills after the screen opens, so the main looper is settled inside
            // each check until all 13 fields are rows.
            awaitTrue(() -> {
                settle();
                return identity.getAdapter().getItemCount() == 13;
            });
            // Row 2 is an empty optional field and shows "Empty" in the valid color; row 3 is an
            // empty mandatory one and shows "Missing" in the invalid color.
            assertIdentityRow(identity, 0, "HU-0042", R.color.item_row_detail_color_valid);
            assertIdentityRow(identity, 2, "Empty", R.color.item_row_detail_color_valid);
            assertIdentityRow(identity, 3, "Missing", R.color.item_row_detail_color_invalid);

            ListView features = openRow(activity, 1).requireView().findViewById(R.id.clientFeaturesList);
            assertEquals(3, features.getAdapter().getCount());
            assertFeature(features, 0, "audio", "1");
            assertFeature(features, 2, "", "");

            View resolution = openRow(activity, 2).requireView();
            assertEquals("800", text(resolution, R.id.tvWidthValue));
            assertEquals("480", text(resolution, R.id.tvHeightValue));

            // Row 3 holds the 480p switch, unchecked while WLHost's compatibility flag is off.
            Switch runIn480p = openRow(activity, 3).requireView().findViewById(R.id.btnRunIn480p);
            assertFalse(runIn480p.isChecked());
            runIn480p.performClick();
            assertTrue(WLHost.getInstance().get480pCompatFlag());
            // Reopening the row builds the screen anew, now showing the compatibility-mode label
            // in customOrange because the flag is set.
            View compatibility = openRow(activity, 3).requireView();
            assertEquals(activity.getString(R.string.compatibility_mode), text(compatibility, R.id.contentScalingValue));
            assertEquals(activity.getColor(R.color.customOrange),
                    ((TextView) compatibility.findViewById(R.id.contentScalingValue)).getCurrentTextColor());
            // Clicking again clears the flag, so the test ends with it as it started.
            compatibility.findViewById(R.id.btnRunIn480p).performClick();
            assertFalse(WLHost.getInstance().get480pCompatFlag());

            // Each pair is the toolbar title and page text expected for rows 4, 5 and 6 in turn.
            int[][] pages = {{R.string.ping_info, R.string.ping_info_text},
                    {R.string.encoder_settings, R.string.encoder_settings_text},
                    {R.string.driver_distraction, R.string.driver_distraction_text}};
            for (int i = 0; i < pages.length; i++) {
                View page = openRow(activity, 4 + i).requireView();
                assertEquals(activity.getString(pages[i][0]), text(activity.findViewById(R.id.toolbar), R.id.custom_toolbar_title));
                assertEquals(activity.getString(pages[i][1]), text(page, R.id.page_text));
            }
        }
    }

    @Test
    public void foundWiFiP2PDevicesAreListedOnTheirScreenOrInADialogElsewhere() {
        MainActivity activity = startMainActivity().get();
        // The receiver is the one the activity's Wi-Fi P2P controller hands out, so notifications
        // reach the activity as they would from the service.
        IWiFiP2PNotificationReceiver receiver = activity.getWifiP2PFragmentController().getNotificationReceiver();
        WLGenericDeviceParcelable car = new WLGenericDeviceParcelable("Car", "02:00:00:00:00:01");

        // While another screen is open, discovered devices show in a chooser dialog whose first
        // item is the same parcelable object.
        receiver.onDevicesDiscovered(new WLGenericDeviceParcelable[] {car});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.wifi_p2p_please_choose_device), shadowOf(dialog).getTitle().toString());
        assertSame(car, dialog.getListView().getAdapter().getItem(0));
        // Tapping a device closes the dialog; the next results show it again.
        dialog.getListView().performItemClick(null, 0, 0);
        assertFalse(dialog.isShowing());
        // The same results after the dialog closed open a dialog again.
        receiver.onDevicesDiscovered(new WLGenericDeviceParcelable[] {car});
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        // On the Wi-Fi P2P screen itself, results go to its list instead of a dialog.
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.wiFiP2PFragment);
        shadowOf(Looper.getMainLooper()).idle();
        // Scanning started turns the screen's scan switch on.
        receiver.onWifiP2pScanningStarted();
        receiver.onDevicesDiscovered(new WLGenericDeviceParcelable[] {car,
                new WLGenericDeviceParcelable("Tablet", "02:00:00:00:00:02")});
        shadowOf(Looper.getMainLooper()).idle();
        View screen = currentFragment(activity).requireView();
        assertTrue(((Switch) screen.findViewById(R.id.btnScan)).isChecked());
        ListView devices = screen.findViewById(R.id.lvDevices);
        assertEquals(2, devices.getAdapter().getCount());
        // Each row shows the device's name in text1 and its address in text2.
        View row = devices.getAdapter().getView(1, null, devices);
        assertEquals("Tablet", text(row, android.R.id.text1));
        assertEquals("02:00:00:00:00:02", text(row, android.R.id.text2));
        // The latest dialog is still the one dismissed above, so these results opened no new
        // dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aPhoneMessageShowsInADialogAndItsDismissalIsRemembered() {
        // A one-time message for the phone whose activation rule always passes, so it is shown as
        // soon as MainActivity starts.
        WLMessage message = new WLMessage("phone-notice", null, null, WLMessage.WLMessageType.WLMessageTypeOneTime,
                WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationPhone, "Notice", "Drive safely.",
                new WLMessage.WLMessageCallback() {
                    @Override
                    public boolean activationRuleCheck(WLMessage.WLMessageDisplayLocation displayLocation) {
                        return true;
                    }

                    @Override
                    public void dismissed(WLMessage.WLMessageDisplayLocation displayLocation) {
                    }
                }, null, null);
        // Added before the activity starts; the finally block removes it from the shared manager
        // so later tests do not see it.
        WLMessageManager.getInstance().addMessage(message);
        try {
            ActivityController<MainActivity> controller = startMainActivity();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Drive safely.", shadowOf(dialog).getMessage().toString());
            // Confirming dismisses the message and records its hash; with only this message
            // dismissed, the stored string is exactly String.valueOf(message.hashCode()).
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(String.valueOf(message.hashCode()), PreferenceManager.getDefaultSharedPreferences(m_app)
                    .getString("dismissed_on_phone_hashes", null));

            // Pausing and resuming lets the activity look for popups again; no new dialog and no
            // popup presented shows the dismissed one-time message is not repeated.
            controller.pause().resume();
            assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
            assertFalse(controller.get().isPresentingPopup());
        } finally {
            WLMessageManager.getInstance().removeMessage(message);
        }
    }

    @Test
    public void settingsActivityScreensShowAskAndApply() throws Exception {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("192.168.0.1"));
        shadowOf((WifiManager) m_app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // Null data opens the root settings screen; other screens are chosen by the intent's data
        // string.
        SettingsActivity.MySettingsFragment basic = fragment(settingsScreen(null));
        assertEquals("2.9.2.13", basic.findPreference("version").getSummary().toString());
        assertEquals("192.168.0.1", basic.findPreference("server_address").getSummary().toString());
        IWLKeyboardManager keyboards = m_servicePrivate.getKeyboardManager();
        // The second registered keyboard ID, whose summary is expected to read "German keyboard".
        String german = keyboards.getRegisteredKeyboardIDs()[1];
        ListPreference keyboard = (ListPreference) basic.findPreference("curent_keyboard");
        assertArrayEquals(keyboards.getRegisteredKeyboardIDs(), keyboard.getEntryValues());
        // The listener accepts the change, and the service's current keyboard becomes the chosen
        // ID.
        assertTrue(keyboard.callChangeListener(german));
        assertEquals("German keyboard", keyboard.getSummary().toString());
        assertEquals(german, keyboards.getCurrentKeyboard());

        SettingsActivity.MySettingsFragment advanced = fragment(settingsScreen("advaced_settings"));
        // Each clear action first asks in a confirmation dialog, confirmed here with the positive
        // button.
        advanced.findPreference("clear_cache").performClick();
        assertEquals("Confirm clear cache ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advanced.findPreference("clear_local_storage").performClick();
        assertEquals("Confirm clear local storage ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not implemented yet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The debug screen's catalog URL is a CustomListPreference: another URL is typed in, and
        // the catalog is downloaded from it when the screen is left.
        ActivityController<SettingsActivity> debug = settingsScreen("debug_settings");
        // Opening the debug screen shows a toast whose text starts with "These settings".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("These settings"));
        ListPreference catalogURL = (ListPreference) fragment(debug).findPreference(HostApp.PREF_CATALOG_URL);
        // The "@new_val" value is refused by the listener; instead a dialog with a text field
        // opens for typing another URL.
        assertFalse(catalogURL.callChangeListener("@new_val"));
        // Port 0 picks a free loopback port, backlog 1; the catalog download is expected to
        // connect here.
        try (ServerSocket catalog = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String typed = "http://127.0.0.1:" + catalog.getLocalPort() + "/";
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(typed, catalogURL.getValue());
            // The typed URL is also kept in a string set stored under the preference key plus
            // "_list".
            assertTrue(PreferenceManager.getDefaultSharedPreferences(m_app)
                    .getStringSet(HostApp.PREF_CATALOG_URL + "_list", null).contains(typed));
            // Accepts one connection on another thread and returns its first line, the HTTP
            // request line, or the exception's text.
            CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = catalog.accept()) {
                    return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                } catch (Exception e) {
                    return e.toString();
                }
            });
            // Leaving the screen starts the catalog download, whose request line must carry
            // deviceID set to the application ID; the wait is capped at 10 seconds.
            debug.pause().stop();
            assertTrue(request.get(10, TimeUnit.SECONDS).contains("deviceID=" + BuildConfig.APPLICATION_ID));
            // Reopened, the screen offers the typed URL and shows it as the summary.
            ListPreference reopened = (ListPreference) fragment(settingsScreen("debug_settings")).findPreference(HostApp.PREF_CATALOG_URL);
            assertEquals(typed, reopened.getSummary().toString());
            assertEquals(typed, reopened.getEntryValues()[reopened.getEntryValues().length - 2].toString());
        }

        // The AOA screen has its own preferences: an AOA connection entry and no keyboard choice.
        SettingsActivity.MySettingsFragment aoa = fragment(settingsScreen("aoa_settings"));
        assertNotNull(aoa.findPreference("aoa_connection"));
        assertNull(aoa.findPreference("curent_keyboard"));
    }

    /**
     * MainActivity as the launcher starts it; a screen whose class is not in the build shows
     * blank.
     */
    private static ActivityController<MainActivity> startMainActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Set on the unstarted activity's fragment manager before setup(), so the factory is in
        // place when navigation creates its first fragment.
        controller.get().getSupportFragmentManager().setFragmentFactory(new FragmentFactory() {
            @Override
            public Fragment instantiate(ClassLoader classLoader, String className) {
                try {
                    // Only probes that the class exists; a ClassNotFoundException yields a plain
                    // empty Fragment.
                    classLoader.loadClass(className);
                } catch (ClassNotFoundException e) {
                    return new Fragment();
                }
                return super.instantiate(classLoader, className);
            }
        });
        controller.setup();
        // Setup alone leaves posted work pending; settling lets the first screen and any popups
        // appear before the controller is returned.
        settle();
        return controller;
    }

    private static ActivityController<SettingsActivity> settingsScreen(String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    private static SettingsActivity.MySettingsFragment fragment(ActivityController<SettingsActivity> screen) {
        // The settings fragment is looked up by the tag "SettingsActivity" in the activity's
        // fragment manager.
        return (SettingsActivity.MySettingsFragment) screen.get().getSupportFragmentManager().findFragmentByTag("SettingsActivity");
    }

    private static Fragment currentFragment(MainActivity activity) {
        // Two levels: the activity's primary navigation fragment is the navigation host, and its
        // child manager's primary navigation fragment is the screen on top.
        return activity.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Goes back to the client information menu and taps the row. */
    private static Fragment openRow(MainActivity activity, int row) {
        NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
        // Not inclusive, so the client information menu stays on top and every other screen above
        // it is popped.
        navController.popBackStack(R.id.clientInformationFragment, false);
        settle();
        RecyclerView menu = currentFragment(activity).requireView().findViewById(R.id.recycler_view);
        // A RecyclerView keeps view holders only for rows laid out, so the row is scrolled into
        // view and laid out before its holder is looked up.
        menu.scrollToPosition(row);
        settle();
        menu.findViewHolderForAdapterPosition(row).itemView.performClick();
        settle();
        return currentFragment(activity);
    }

    /** Runs the main looper, with its layout passes. */
    private static void settle() {
        // idleFor also advances the clock by 100 ms, so work posted with a delay up to that runs
        // too, not just what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void assertIdentityRow(RecyclerView identity, int row, String detail, int color) {
        TextView detailView = identity.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.tvIdentityDetail);
        assertEquals(detail, detailView.getText().toString());
        // The expected color resource is resolved through the list's context and compared as a
        // color int.
        assertEquals(identity.getContext().getColor(color), detailView.getCurrentTextColor());
    }

    private static void assertFeature(ListView features, int row, String name, String value) {
        View item = features.getAdapter().getView(row, null, features);
        assertEquals(name, text(item, R.id.featureText));
        assertEquals(value, text(item, R.id.featureValue));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void send(DataOutputStream out, int id, byte[] payload) throws Exception {
        // Each frame is a two-byte message id, a four-byte big-endian length, then the payload;
        // the 800×480 handshake is a six-byte header plus eight payload bytes.
        out.writeShort(id);
        out.writeInt(payload.length);
        out.write(payload);
        // Flushed at once so the service can read the whole frame before the test waits on it.
        out.flush();
    }



}
