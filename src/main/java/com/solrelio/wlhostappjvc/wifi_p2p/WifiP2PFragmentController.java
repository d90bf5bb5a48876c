/*
 * Connects Wi-Fi P2P notifications to the UI through one receiver object. Scan-state callbacks
 * become a boolean LiveData that observers can watch. Discovered devices go either to the Wi-Fi
 * fragment, when that screen is resumed, or to a chooser dialog. Scan toggles and device-list
 * refreshes are forwarded to HostApp. Each new device array is stored in m_devices before the
 * fragment or the dialog adapter reads it.
 */
package com.solrelio.wlhostappjvc.wifi_p2p;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.solrelio.weblink.service.interfaces.WLGenericDeviceParcelable;
import com.solrelio.wlhostappjvc.HostApp;
import com.solrelio.wlhostappjvc.MainActivity;
import com.solrelio.wlhostappjvc.R;
import com.solrelio.wlhostappjvc.WiFiP2PFragment;

public class WifiP2PFragmentController {
    private WiFiP2PFragment.CustomAdapter m_adapter;
    /**
     * Starts as false, so observers see no scan running until a scan-started or permission-granted
     * callback arrives.
     */
    private final MutableLiveData<Boolean> m_autoScanStartedLiveData = new MutableLiveData<>(false);
    /**
     * Holds the latest discovered devices and stays null until the first discovery callback.
     */
    private WLGenericDeviceParcelable[] m_devices = null;

    public void requestUpdateDeviceList() {
        HostApp.instance().requestCompatibleDevices();
    }

    public IWiFiP2PNotificationReceiver getNotificationReceiver() {
        return m_notificationReceiver;
    }

    public void toggleScanProcess(boolean start) {
        HostApp.instance().toggleScanProcess(start);
    }

    public void dismissAlertDialog() {
        // Acts only when both the dialog and its adapter exist. Clearing both makes the next
        // device result build a new dialog instead of refreshing the adapter of a closed one.
        if (m_alertDialog != null && m_adapter != null) {
            m_alertDialog.dismiss();
            m_alertDialog = null;
            m_adapter = null;
        }
    }

    public LiveData<Boolean> getAutoScanLiveData() {return m_autoScanStartedLiveData;}

    private AlertDialog m_alertDialog;

    /**
     * A single instance is returned by getNotificationReceiver, so registering and unregistering
     * with a provider use the same object.
     */
    private final IWiFiP2PNotificationReceiver m_notificationReceiver = new IWiFiP2PNotificationReceiver() {
        @Override
        public void onDevicesDiscovered(WLGenericDeviceParcelable[] devices) {
            updateAvailableDevicesCurrentUIElement(devices);
        }

        @Override
        public void onWifiP2pScanningStarted() {
            // Scan started and permission granted both map to true, while permission denied and
            // scan timeout map to false.
            updateUi(true);
        }

        @Override
        public void locationPermissionNotGranted() {
            updateUi(false);
        }

        @Override
        public void locationPermissionGranted() {
            updateUi(true);
        }

        @Override
        public void scanningTimeOut() {
            updateUi(false);
        }
    };

    private void updateUi(boolean isScanStarted) {
        // LiveData.setValue must run on the main thread, so the change is posted through the
        // activity instead of being set from the calling thread.
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_autoScanStartedLiveData.setValue(isScanStarted);
            }
        });
    }

    private void updateAvailableDevicesCurrentUIElement(WLGenericDeviceParcelable[] devices) {
        // The array is stored before the branch below, so both the fragment update and a dialog
        // built later read this same array.
        m_devices = devices;
        Fragment navHostFragment = MainActivity.getInstance().getSupportFragmentManager().getPrimaryNavigationFragment();
        if (navHostFragment != null) {
            // Treats the first child of the navigation host as the shown screen. The fragment path
            // is taken only when that screen is resumed and its root view carries the Wi-Fi
            // fragment id; for example, a paused Wi-Fi screen falls through to the dialog.
            Fragment shownFragment = navHostFragment.getChildFragmentManager().getFragments().get(0);
            if (shownFragment != null && shownFragment.isResumed() && shownFragment.getView() != null && shownFragment.getView().getId() == R.id.wifi_fragment) {
                updateFragmentDeviceList((WiFiP2PFragment) shownFragment);
                return;
            }
        }

        // In every other case the devices are shown in a chooser dialog, which is built on the UI
        // thread.
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSelectDialog();
            }
        });
    }

    private boolean updateFragmentDeviceList(WiFiP2PFragment fragment) {
        if(fragment != null && fragment.isResumed()) {
            fragment.updateDeviceList(m_devices);
            return true;
        }

        return false;
    }

    /**
     * The lock and the check keep a single dialog alive. Later results only refresh its adapter
     * while it shows; once the user has closed it, they build a fresh one.
     */
    private synchronized void showSelectDialog() {
        if (m_alertDialog == null || !m_alertDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
            // The adapter is kept in a field so later results can refresh this dialog's list in
            // place.
            m_adapter = new WiFiP2PFragment.CustomAdapter(MainActivity.getInstance(), m_devices);
            // The listener body is empty, so tapping an item does nothing beyond the dialog's own
            // default handling.
            builder.setAdapter(m_adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.setTitle(MainActivity.getInstance().getString(R.string.wifi_p2p_please_choose_device));
            builder.create();

            // The dialog returned by show() is stored so the isShowing check can tell whether to
            // reuse it.
            m_alertDialog = builder.show();
            LayoutInflater inflater = LayoutInflater.from(m_alertDialog.getContext());
            // This layout is added next to the list view and set as its empty view, so it appears
            // whenever the adapter reports no devices.
            View header = inflater.inflate(R.layout.empty_listview, null);
            ((ViewGroup) m_alertDialog.getListView().getParent()).addView(header);
            m_alertDialog.getListView().setEmptyView(header);
        } else {
            // While the dialog is still showing, only the adapter data is replaced, so the open
            // list updates and no second dialog appears.
            m_adapter.updateDevices(m_devices);
        }
    }
}
