package com.solrelio.wlhostappjvc;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * The debug settings; they apply when the user leaves the screen.
 */
public class DebugSettingsPreferenceFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.debug_settings, rootKey);
    }

    @Override
    public void onStop() {
        super.onStop();
        HostApp.instance().updateDebugFeatures();
    }
}
