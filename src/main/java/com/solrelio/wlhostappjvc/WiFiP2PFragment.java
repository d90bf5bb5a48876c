package com.solrelio.wlhostappjvc;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.solrelio.weblink.service.interfaces.WLGenericDeviceParcelable;
import com.solrelio.wlhostappjvc.wifi_p2p.WifiP2PFragmentController;

/**
 * Lists the Wi-Fi P2P devices that the discovery found. The switch starts and stops a scan and
 * follows the scan state; when a scan ends (timeout, stop, or no location permission), the list
 * asks for the devices found.
 */
public class WiFiP2PFragment extends Fragment {
    private CustomAdapter m_adapter;
    /**
     * A scan needs the location permission; HostApp checks it and reports either outcome, which
     * the switch then shows.
     */
    private final ActivityResultLauncher<String> m_locationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> MainActivity.getInstance().getWifiP2PFragmentController().toggleScanProcess(true));

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wifi_p2p, container, false);

        Toolbar toolbar = MainActivity.getInstance().findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.custom_toolbar_title)).setText(R.string.wifi_p2p);
        toolbar.findViewById(R.id.custom_toolbar_text_button).setVisibility(View.GONE);
        MainActivity.getInstance().getSupportActionBar().show();

        m_adapter = new CustomAdapter(getActivity(), new WLGenericDeviceParcelable[0]);
        ListView deviceList = v.findViewById(R.id.lvDevices);
        deviceList.setAdapter(m_adapter);
        deviceList.setEmptyView(v.findViewById(R.id.tvNoDevices));

        final WifiP2PFragmentController controller = MainActivity.getInstance().getWifiP2PFragmentController();
        final CompoundButton.OnCheckedChangeListener scanListener = (button, isChecked) -> {
            if (isChecked) {
                m_locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                controller.toggleScanProcess(false);
                controller.requestUpdateDeviceList();
            }
        };
        final Switch scanSwitch = v.findViewById(R.id.btnScan);
        controller.getAutoScanLiveData().observe(getViewLifecycleOwner(), scanStarted -> {
            if (scanSwitch.isChecked() && !scanStarted) {
                controller.requestUpdateDeviceList();
            }
            // Only the user's taps start or stop a scan.
            scanSwitch.setOnCheckedChangeListener(null);
            scanSwitch.setChecked(scanStarted);
            scanSwitch.setOnCheckedChangeListener(scanListener);
        });
        scanSwitch.setOnCheckedChangeListener(scanListener);
        return v;
    }

    public void updateDeviceList(WLGenericDeviceParcelable[] devices) {
        m_adapter.updateDevices(devices);
    }

    /**
     * One row per device: its name over its address. Also the list of the device dialog that
     * WifiP2PFragmentController shows when this screen is not.
     */
    public static class CustomAdapter extends BaseAdapter {
        private final LayoutInflater m_inflater;
        private WLGenericDeviceParcelable[] m_devices;

        public CustomAdapter(Context context, WLGenericDeviceParcelable[] devices) {
            m_inflater = LayoutInflater.from(context);
            m_devices = devices;
        }

        public void updateDevices(WLGenericDeviceParcelable[] devices) {
            m_devices = devices;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return m_devices.length;
        }

        @Override
        public Object getItem(int position) {
            return m_devices[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : m_inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            ((TextView) row.findViewById(android.R.id.text1)).setText(m_devices[position].getName());
            ((TextView) row.findViewById(android.R.id.text2)).setText(m_devices[position].getAddress());
            return row;
        }
    }
}
