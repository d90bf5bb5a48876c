package com.solrelio.wlhostappjvc;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;

import com.solrelio.wlhostappjvc.wifi_p2p.WifiP2PFragmentController;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.popups.IPopupDismissedListener;
import com.solrelio.wlhostlib.popups.IPopupPresenter;
import com.solrelio.wlhostlib.popups.WLMessage;
import com.solrelio.wlhostlib.popups.WLMessageManager;

/**
 * The phone's screen: the toolbar, whose menu opens the top-level screens, over the navigation
 * host. It shows the phone's popup messages in a dialog, and it is the activity that asks the
 * user to allow mirroring.
 */
public class MainActivity extends AppCompatActivity implements IPopupPresenter {
    private static MainActivity ms_instance;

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
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        WLMessageManager.getInstance().init(this);
        WLMessageManager.getInstance().setPhonePopupPresenter(this);
        WLHost.getInstance().getAppMirroringManager().setMainActivity(this);
        HostApp.instance().registerReceiver(m_wifiP2PController.getNotificationReceiver());
    }

    @Override
    protected void onResume() {
        super.onResume();
        WLHost.getInstance().onAppResumed();
        WLMessageManager.getInstance().cycleMessages();
    }

    @Override
    protected void onDestroy() {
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
        Navigation.findNavController(this, R.id.nav_host_fragment).navigate(item.getItemId());
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!WLHost.getInstance().getAppMirroringManager().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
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
        return m_popup != null;
    }

    @Override
    public void presentPopup(final WLMessage msg, int layoutResID, final IPopupDismissedListener listener) {
        removePopup();
        m_popup = new AlertDialog.Builder(this)
                .setTitle(msg.m_title)
                .setMessage(msg.m_text)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    m_popup = null;
                    listener.onPopupDismissed(this, msg, true);
                })
                .show();
    }

    @Override
    public void removePopup() {
        if (m_popup != null) {
            m_popup.dismiss();
            m_popup = null;
        }
    }
}
