/*
 * Shows whether compatibility mode is active and lets the user toggle the 480p compatibility flag
 * held by the WLHost singleton. The switch is loaded from WLHost when the view is built, and each
 * later change is written straight back.
 */
package com.solrelio.wlhostappjvc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.solrelio.wlhostlib.WLHost;

public class CompatibilityFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_compatibility, container, false);

        // In compatibility mode the content scaling value is replaced by the compatibility mode
        // text in orange. Otherwise the layout's own text stays.
        if (MainActivity.getInstance().isCompatModeActive()) {
            TextView contentScalingValue = v.findViewById(R.id.contentScalingValue);
            contentScalingValue.setText(getResources().getString(R.string.compatibility_mode));
            contentScalingValue.setTextColor(getResources().getColor(R.color.customOrange, null));
        }

        // Update the custom toolbar title
        Toolbar toolbar = MainActivity.getInstance().findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView title = toolbar.findViewById(R.id.custom_toolbar_title);
            title.setText(R.string.compatibility);
            MainActivity.getInstance().getSupportActionBar().show();
        }
        Switch compatSwitch = v.findViewById(R.id.btnRunIn480p);
        // The state is set before the listener is attached, so loading the current flag does not
        // call set480pCompatFlag.
        compatSwitch.setChecked(WLHost.getInstance().get480pCompatFlag());
        compatSwitch.setOnCheckedChangeListener(this);
        return v;
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The fragment itself is the listener, so the source view is matched by id.
        if (buttonView.getId() == R.id.btnRunIn480p) {
            WLHost.getInstance().set480pCompatFlag(isChecked);
        }
    }
}
