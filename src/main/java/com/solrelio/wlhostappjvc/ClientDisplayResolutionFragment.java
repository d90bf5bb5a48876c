/*
 * Fills two labels with the connected client's display width and height, read once from the host
 * service's private interface when the view is created. The service is reached through the host
 * application, and the call is made only when the interface revision is 6 or later. A missing
 * service, an older revision or a RemoteException is only logged and leaves the labels as laid
 * out.
 */
package com.solrelio.wlhostappjvc;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.wlhostlib.WLHost;

public class ClientDisplayResolutionFragment extends Fragment {

    /**
     * Set in onCreateView; setClientDisplayResolution runs from onViewCreated, after both exist.
     */
    private TextView m_tvWidthValue;
    private TextView m_tvHeightValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_client_display_resolution, container, false);
        m_tvWidthValue = v.findViewById(R.id.tvWidthValue);
        m_tvHeightValue = v.findViewById(R.id.tvHeightValue);

        Toolbar toolbar = MainActivity.getInstance().findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView toolbarTitle = toolbar.findViewById(R.id.custom_toolbar_title);
            toolbarTitle.setText(R.string.client_display_resolution);

            MainActivity.getInstance().getSupportActionBar().show();
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setClientDisplayResolution();
    }

    private void setClientDisplayResolution() {
        // Assumes the WLHost application object is this app's HostApp.
        HostApp hostApp = (HostApp) WLHost.getInstance().getApplication();
        IWLServicePrivate servicePrivate = hostApp.getServicePrivate();
        if (servicePrivate == null) {
            MCSLogger.log(getClass().getSimpleName(), "IWLServicePrivate is null");
            return;
        }

        try {
            if ( servicePrivate.getInterfaceRevision() >= 6 ) {
                String strClientDisplayResolution = servicePrivate.getClientDisplayResolution();
                // Expects two "|"-separated "name=value" parts, width first and height second. Any
                // other count is logged and the labels keep their layout text, as does a label
                // whose part has an empty value or no "=".
                String[] resolutionArray = strClientDisplayResolution.split("\\|");
                if (resolutionArray.length != 2) {
                    MCSLogger.log(getClass().getSimpleName(), "Unable to get Client Display Resolution");
                    return;
                }

                // With limit -1, "width=800" gives "800", while "width=" gives an empty string
                // that leaves the label unchanged; only the text between the first and any second
                // "=" is used.
                String strWidth = resolutionArray[0].contains("=") ? resolutionArray[0].split("=", -1)[1] : "";
                if (!TextUtils.isEmpty(strWidth)) {
                    m_tvWidthValue.setText(strWidth);
                }

                String strHeight = resolutionArray[1].contains("=") ? resolutionArray[1].split("=", -1)[1] : "";
                if (!TextUtils.isEmpty(strHeight)) {
                    m_tvHeightValue.setText(strHeight);
                }
            }
            else {
                MCSLogger.log(getClass().getSimpleName(), "IWLServicePrivate has a wrong revision number.");
            }
        } catch (RemoteException e) {
            // A failed remote call ends the update with the labels as they were.
            MCSLogger.log(getClass().getSimpleName(), e.getMessage());
        }
    }
}
