/*
 * Wires the phone UI into the host: onCreate publishes the instance, ties the navigation
 * controller to the toolbar, and registers this activity as popup presenter, mirroring activity
 * and permission manager, and onDestroy takes back most of those registrations. onResume and
 * onPause report the foreground state to the service when it is bound. An activity result goes
 * first to the mirroring manager, then to the permission result receivers in registration order,
 * and the first one that claims it ends the search. Popups show one at a time in a dialog the user
 * cannot cancel.
 */
package com.solrelio.wlhostappjvc;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.service.interfaces.IPermissionManager;
import com.solrelio.weblink.service.interfaces.IPermissionResultReceiver;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.wlhostappjvc.wifi_p2p.WifiP2PFragmentController;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.popups.IPopupDismissedListener;
import com.solrelio.wlhostlib.popups.IPopupPresenter;
import com.solrelio.wlhostlib.popups.WLMessage;
import com.solrelio.wlhostlib.popups.WLMessageManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's screen: the toolbar, whose menu opens the top-level screens, over the navigation
 * host. It shows the phone's popup messages in a dialog, and it is the activity that asks the
 * user to allow mirroring and opens the Settings screens for the permissions mirroring needs.
 */
public class MainActivity extends AppCompatActivity implements IPopupPresenter {
    private static final String TAG = "MainActivity";
    /** The Settings screens that mirroring may need; each one's request code is its index here. */
    private static final int PERMISSION_REQUEST_BASE = 100;
    /**
     * A request code is PERMISSION_REQUEST_BASE plus the index: overlay is 100, accessibility 101
     * and notification listener 102. The switch in checkOptionalPermission and the package URI in
     * requestOptionalPermission both rely on this order.
     */
    private static final String[] PERMISSION_ACTIONS = {Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS};

    private static MainActivity ms_instance;

    /**
     * Receivers register through the binder, possibly off the UI thread, while onActivityResult
     * iterates on the UI thread; the copy-on-write list allows both without a lock. The same
     * receiver registered twice is added twice.
     */
    private final List<IPermissionResultReceiver> m_permissionResultReceivers = new CopyOnWriteArrayList<>();
    private final IPermissionManager.Stub m_permissionManager = new IPermissionManager.Stub() {
        @Override
        public int getOptionalPermissionRequestCode(String action) {
            // An action not in the array gets -1; Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
            // gets 100 + 2 = 102.
            int index = Arrays.asList(PERMISSION_ACTIONS).indexOf(action);
            return index < 0 ? -1 : PERMISSION_REQUEST_BASE + index;
        }

        @Override
        public boolean checkOptionalPermission(int requestCode) {
            // Turns the code back into its index; any code outside 100..102, -1 included, falls to
            // default and reads as not granted.
            switch (requestCode - PERMISSION_REQUEST_BASE) {
                case 0:
                    return Settings.canDrawOverlays(MainActivity.this);
                case 1:
                    String services = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                    // The setting lists enabled services as package/class names, so the package
                    // name followed by a slash matches any of this app's services; a null setting
                    // means none is enabled.
                    return services != null && services.contains(getPackageName() + "/");
                case 2:
                    return NotificationManagerCompat.getEnabledListenerPackages(MainActivity.this).contains(getPackageName());
                default:
                    return false;
            }
        }

        @Override
        public void requestOptionalPermission(int requestCode) {
            // The code must be one that getOptionalPermissionRequestCode returned, in 100..102,
            // because it indexes PERMISSION_ACTIONS directly.
            Intent settings = new Intent(PERMISSION_ACTIONS[requestCode - PERMISSION_REQUEST_BASE]);
            // Only the overlay screen, code 100, is given this app's package URI.
            if (requestCode == PERMISSION_REQUEST_BASE) {
                settings.setData(Uri.parse("package:" + getPackageName()));
            }
            // The call can arrive off the UI thread, so the start is posted to it; the result
            // comes back under the same code through onActivityResult.
            runOnUiThread(() -> startActivityForResult(settings, requestCode));
        }

        @Override
        public void registerPermissionResultReceiver(IPermissionResultReceiver receiver) {
            m_permissionResultReceivers.add(receiver);
        }
    };

    /**
     * The dialog on screen, or null; presentPopup sets it, and its OK button or removePopup clears
     * it.
     */
    private AlertDialog m_popup;
    private final WifiP2PFragmentController m_wifiP2PController = new WifiP2PFragmentController();

    public static MainActivity getInstance() {
        return ms_instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first: fragments restored by super.onCreate read it.
        ms_instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The custom_toolbar_title view shows each destination's label in place of the built-in
        // title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // A screen shows its label and no toolbar button until it sets its own.
        ((NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).getNavController()
                .addOnDestinationChangedListener((controller, destination, arguments) -> {
                    ((TextView) toolbar.findViewById(R.id.custom_toolbar_title)).setText(destination.getLabel());
                    toolbar.findViewById(R.id.custom_toolbar_text_button).setVisibility(View.GONE);
                });

        // The host's singletons keep this activity and its permission manager after onCreate
        // returns; onDestroy clears the popup presenter and the mirroring activity again.
        WLMessageManager.getInstance().init(this);
        WLMessageManager.getInstance().setPhonePopupPresenter(this);
        WLHost.getInstance().getAppMirroringManager().setMainActivity(this);
        HostApp.instance().setPermissionManager(m_permissionManager);
        HostApp.instance().registerReceiver(m_wifiP2PController.getNotificationReceiver());
    }

    @Override
    protected void onResume() {
        super.onResume();
        WLHost.getInstance().onAppResumed();
        WLMessageManager.getInstance().cycleMessages();
        setHostForeground(true);
    }

    @Override
    protected void onPause() {
        setHostForeground(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes registrations from onCreate so the host stops calling into a destroyed activity;
        // the permission manager given to HostApp is not reset here.
        HostApp.instance().unregisterReceiver(m_wifiP2PController.getNotificationReceiver());
        m_wifiP2PController.dismissAlertDialog();
        WLHost.getInstance().getAppMirroringManager().setMainActivity(null);
        WLMessageManager.getInstance().setPhonePopupPresenter(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu item's ID is used as a navigation destination ID, so it opens the screen with
        // the same ID; every selection is reported as handled.
        Navigation.findNavController(this, R.id.nav_host_fragment).navigate(item.getItemId());
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The mirroring manager sees each result first, so a code it claims never reaches the
        // permission receivers.
        if (WLHost.getInstance().getAppMirroringManager().onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        for (IPermissionResultReceiver receiver : m_permissionResultReceivers) {
            try {
                // The first receiver returning true ends the dispatch; a RemoteException from one
                // is logged and the next receiver is tried.
                if (receiver.onPermissionResult(requestCode, resultCode, data)) {
                    return;
                }
            } catch (RemoteException e) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "onPermissionResult failed", e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setHostForeground(boolean isForeground) {
        // The service is null until HostApp is connected to it, and then the state is simply not
        // reported.
        IWLServicePrivate service = HostApp.instance().getServicePrivate();
        try {
            if (service != null) {
                service.setIsHostForeground(isForeground);
            }
        } catch (RemoteException e) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "setIsHostForeground failed", e);
        }
    }

    /**
     * The content is scaled while the host runs the car screen in 480p.
     */
    public boolean isCompatModeActive() {
        return WLHost.getInstance().get480pCompatFlag();
    }

    /**
     * Shows the Wi-Fi P2P discovery's results on the Wi-Fi P2P screen, or in a dialog elsewhere.
     */
    public WifiP2PFragmentController getWifiP2PFragmentController() {
        return m_wifiP2PController;
    }

    @Override
    public boolean isPresentingPopup() {
        // True from show until the OK button or removePopup.
        return m_popup != null;
    }

    @Override
    public void presentPopup(final WLMessage msg, int layoutResID, final IPopupDismissedListener listener) {
        // A new popup replaces one already showing; the replaced one is dismissed without its
        // listener being told.
        removePopup();
        m_popup = new AlertDialog.Builder(this)
                .setTitle(msg.m_title)
                .setMessage(msg.m_text)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Cleared before the listener runs, so isPresentingPopup is already false if
                    // the listener presents the next message.
                    m_popup = null;
                    // The dialog cannot be cancelled, so OK is its only way out, and this listener
                    // is only ever called with true.
                    listener.onPopupDismissed(this, msg, true);
                })
                .show();
    }

    @Override
    public void removePopup() {
        // Dismissing here does not call the popup's listener; only the OK button does.
        if (m_popup != null) {
            m_popup.dismiss();
            m_popup = null;
        }
    }
}
