/*
 * Shows one of several preference screens, chosen by the launching intent's data string:
 * "advaced_settings", "debug_settings", "aoa_settings", or the basic screen for any other value or
 * for no data. Every screen is hosted by the nested MySettingsFragment, which is added under the
 * tag "SettingsActivity". The activity later looks the fragment up by that tag to wire click
 * handlers, fill in summaries and build the keyboard list. The advanced screen asks for
 * confirmation before clearing the WebView cache. The basic screen shows the app version, the
 * Wi-Fi address and the registered keyboards, and leaving the debug screen asks the host to
 * refresh its debug features.
 */
package com.solrelio.wlhostappjvc;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.service.interfaces.IWLKeyboardManager;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.wlhostlib.WLHost;

public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "SettingsActivity";
    /**
     * Holds the intent data string, or "" when there is none, so that onStop can tell which screen
     * was shown after onCreate has returned.
     */
    private String m_dataString = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Intent intent = getIntent();
        Uri data = intent.getData();
        m_dataString = (data != null)?data.toString():"";
        // The data is compared as a whole string, so only these exact values select the advanced,
        // debug or AOA screens, and any other value falls through to the basic screen.
        if (data != null && data.toString().equals("advaced_settings")) {
            // commitNow adds the fragment synchronously, so its preferences already exist when
            // findFragmentByTag and findPreference run below; with a plain commit that lookup
            // could find nothing yet.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_container, new MySettingsFragment(R.xml.advanced_settings), "SettingsActivity")
                    .commitNow();

            MySettingsFragment myFragment = (MySettingsFragment)getSupportFragmentManager().findFragmentByTag("SettingsActivity");
            // Each action on this screen goes through a Yes/No dialog, where only Yes calls the
            // action and No just dismisses it.
            Preference preference = myFragment.findPreference("clear_cache");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle("WEBLINK Server");
                    builder.setMessage("Confirm clear cache ?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearCache();
                        }
                    });
                    builder.setNegativeButton("No", null);
                    builder.create().show();
                    // Returning true tells the preference framework that the click was handled
                    // here.
                    return true;
                }
            });

            preference = myFragment.findPreference("clear_local_storage");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle("WEBLINK Server");
                    builder.setMessage("Confirm clear local storage ?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearLocalStorage();
                        }
                    });
                    builder.setNegativeButton("No", null);
                    builder.create().show();
                    return true;
                }
            });

        } else if (data != null && data.toString().equals("debug_settings")) {
            // A plain commit is enough here because nothing on this screen is looked up
            // afterwards.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_container, new MySettingsFragment(R.xml.debug_settings), "SettingsActivity")
                    .commit();
            Toast.makeText(this, "These settings are intended for special case use only and must be setup properly to avoid graphical issues! Enable at your own risk.", Toast.LENGTH_SHORT).show();
        } else if (data != null && data.toString().equals("aoa_settings")) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_container, new MySettingsFragment(R.xml.aoa_settings), "SettingsActivity")
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_container, new MySettingsFragment(), "SettingsActivity")
                    .commitNow();

            // Stays empty if the package lookup fails, so the version row then shows a blank
            // summary.
            String versionName = "";
            MySettingsFragment myFragment = (MySettingsFragment) getSupportFragmentManager().findFragmentByTag("SettingsActivity");
            Preference versionPreference = myFragment.findPreference("version");
            Preference ipAddrPreference = myFragment.findPreference("server_address");
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                MCSLogger.log(MCSLogger.eError, TAG, "Could not retrieve version info", e);
            }
            versionPreference.setSummary(versionName);
            ipAddrPreference.setSummary(getIpAddr());

            // Runs only for the basic screen, whose resource carries the keyboard list and its
            // category.
            setupKeyboardPrefs();
        }
    }

    @Override
    public void onStop() {
        // Written with the literal first so the check also works while the string is "".
        if ("debug_settings".equals(m_dataString)) {
            // Lets the host apply any debug toggles the user changed, once the screen goes away.
            HostApp.instance().updateDebugFeatures();
        }
        super.onStop();
    }

    /**
     * Reads the current Wi-Fi IPv4 address and formats it as dotted decimal text.
     */
    private String getIpAddr()
    {
        Context context = getApplicationContext();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ip = wm.getConnectionInfo().getIpAddress();
        return String.format("%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    private void clearCache(){
        // A throwaway WebView on the host application's context exists only to call
        // clearCache(true), which also removes disk files, and it is destroyed right after. The
        // WebView cache is per application, so this clears the cache for every WebView the app
        // uses.
        Application application = WLHost.getInstance().getApplication();
        WebView webview = new WebView(application);
        webview.clearCache(true);
        webview.destroy();
    }

    private void clearLocalStorage(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("WEBLINK Server");
        builder.setMessage("Not implemented yet");
        builder.setPositiveButton("OK", null);
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * Preference fragment that inflates the XML resource passed to its constructor; the default is
     * basic_settings.
     */
    public static class MySettingsFragment extends PreferenceFragmentCompat {
        private int m_resource = R.xml.basic_settings;

        /**
         * The framework recreates fragments through this no-argument constructor, which leaves
         * m_resource at basic_settings.
         */
        public MySettingsFragment() {
        }

        public MySettingsFragment(int resource) {
            this.m_resource = resource;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(m_resource, rootKey);
        }

        /**
         * Looks keys up through the preference manager and returns null when a key is absent from
         * the inflated screen.
         */
        Preference findPreference(String key) {
            return getPreferenceManager().findPreference(key);
        }
    }

    /**
     * Fills the keyboard list with the names and IDs that the keyboard manager reports. The row is
     * removed from the basic category whenever that cannot be done.
     */
    private void setupKeyboardPrefs() {
        MySettingsFragment myFragment = (MySettingsFragment) getSupportFragmentManager().findFragmentByTag("SettingsActivity");
        final ListPreference currentKeyboardPref = (ListPreference) myFragment.findPreference("curent_keyboard");
        PreferenceCategory basicCategory = (PreferenceCategory)myFragment.findPreference("basic_settings");
        if (currentKeyboardPref != null && basicCategory != null) {
            // Cleared only once the list is fully populated; a missing service, a missing keyboard
            // manager, a null or empty ID list, or any thrown exception leaves it true.
            boolean shouldRemove = true;
            try {
                HostApp app = (HostApp) WLHost.getInstance().getApplication();
                IWLServicePrivate svcPrivate = app.getServicePrivate();
                final IWLKeyboardManager kbdManager = svcPrivate != null ? svcPrivate.getKeyboardManager() : null;
                if (kbdManager != null) {
                    String[] registeredKeyboardIDs = kbdManager.getRegisteredKeyboardIDs();
                    String currentKeyboardID = kbdManager.getCurrentKeyboard();
                    if (registeredKeyboardIDs != null && registeredKeyboardIDs.length > 0) {
                        // Entries and entry values are parallel arrays: position i shows the name
                        // of registeredKeyboardIDs[i] and stores that ID. Example: IDs {"a","b"}
                        // give the entries {name(a), name(b)}.
                        String[] keyboardNames = new String[registeredKeyboardIDs.length];
                        for (int i = 0; i < registeredKeyboardIDs.length; i++) {
                            keyboardNames[i] = kbdManager.getKeyboardName(registeredKeyboardIDs[i]);
                        }
                        currentKeyboardPref.setEntries(keyboardNames);
                        currentKeyboardPref.setEntryValues(registeredKeyboardIDs);
                        if (currentKeyboardID != null) {
                            currentKeyboardPref.setSummary(kbdManager.getKeyboardName(currentKeyboardID));
                        }
                        // Returns true only when setCurrentKeyboard succeeds, so the preference
                        // keeps its old value after a refusal or any exception, such as a value
                        // that is not a String.
                        currentKeyboardPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                boolean result = false;
                                try{
                                    String kbId = (String) newValue;
                                    if (kbdManager.setCurrentKeyboard(kbId)) {
                                        currentKeyboardPref.setSummary(kbdManager.getKeyboardName(kbId));
                                        result = true;
                                    }
                                } catch (Exception e) {
                                }
                                return result;
                            }

                        });
                        shouldRemove = false;
                    }
                }
            } catch (Exception e) {
                MCSLogger.log(MCSLogger.eError, TAG, "Could not set up the keyboard list", e);
            }
            if (shouldRemove) {
                // removePreference is called on the parent category, which is why "basic_settings"
                // is looked up alongside the list.
                basicCategory.removePreference(currentKeyboardPref);
            }
        }
    }
}
