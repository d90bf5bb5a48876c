/*
 * Builds the advanced settings screen from a preference XML resource and wires its rows to
 * actions. Four rows navigate to sub-screens by navigation action ID. Two rows open yes/no
 * confirmation dialogs before clearing the WebView cache or local storage. One row opens a dialog
 * for viewing or editing the minimum supported version URL kept in the default SharedPreferences.
 * Rows are found by keys held in string resources, and a row missing from the XML is skipped
 * without error. Each resume applies this screen's title to MainActivity's shared toolbar again
 * and hides its text button.
 */
package com.solrelio.wlhostappjvc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.navigation.Navigation;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.solrelio.wlhostlib.WLHost;

public class AdvancedSettingsPreferenceFragment extends PreferenceFragmentCompat
{
    /**
     * Default SharedPreferences, set in onCreatePreferences and used by the minimum version URL
     * dialog to read and write its key.
     */
    private SharedPreferences m_preferences;

    private static final String TAG = "AdvancedSettingsPreferenceFragment";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // The preferences must be inflated before any lookup below; otherwise each lookup returns
        // null and its row gets no listener.
        setPreferencesFromResource(R.xml.preference_fragment_advanced_settings,
                rootKey);

        m_preferences =
                PreferenceManager.getDefaultSharedPreferences(getContext());

        setOnPreferenceClickListener( R.string.debug_apps,
                R.id.action_advancedSettingsPreferenceFragment_to_debugAppsFragment);

        setOnPreferenceClickListener( R.string.audio_settings,
                R.id.action_advancedSettingsPreferenceFragment_to_audioSettingsPreferenceFragment);

        setOnPreferenceClickListener( R.string.securtiy,
                R.id.action_advancedSettingsPreferenceFragment_to_securityPreferenceFragment);

        setOnPreferenceClickListener( R.string.rating,
                R.id.action_advancedSettingsPreferenceFragment_to_ratingPreferenceFragment);

        setClearCachePrefs();
        setClearLocalStoragePrefs();
        setMinHostAppVersionPrefs();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // super builds the preference list view; the background colour is applied only when a view
        // was returned.
        View view =  super.onCreateView(inflater, container, savedInstanceState);
        if (view != null)
        {
            // Passing a null theme resolves the colour without theme attributes.
            view.setBackgroundColor(getResources().getColor(R.color.fragments_background, null));
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Dividers are added only after super.onViewCreated, because getListView needs the view to
        // exist.
        setPreferenceDividers();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Done on every resume, not once, because other screens change the same shared toolbar
        // title and button while this one is in the back stack.
        createToolbar();
    }

    /**
     * Overloads the library lookup with one taking a string resource ID: the resource is resolved
     * to its key text and then looked up. It returns null for a key that is not in the inflated
     * XML.
     */
    private Preference findPreference(int prefKeyId)
    {
        String key = getResources().getString(prefKeyId);
        return getPreferenceManager().findPreference(key);
    }

    private void createToolbar()
    {
        final Toolbar toolBar = MainActivity.getInstance().findViewById(R.id.toolbar);
        // update the custom title
        if (toolBar != null)
        {
            TextView tv = toolBar.findViewById(R.id.custom_toolbar_title);
            tv.setText(R.string.advanced);

            tv = toolBar.findViewById(R.id.custom_toolbar_text_button);
            // Hides the text button that the accounts screen makes visible on the same toolbar.
            tv.setVisibility(View.GONE);

            MainActivity.getInstance().getSupportActionBar().show();
        }
    }
    private void setPreferenceDividers()
    {
        RecyclerView rv = getListView();
        // If the divider drawable is missing, no decoration is added and rows show no custom
        // separators.
        Drawable d = ContextCompat.getDrawable(MainActivity.getInstance(), R.drawable.item_divider);

        if (d != null)
        {
            // VERTICAL orientation draws the drawable between vertically stacked rows.
            DividerItemDecoration itemDecoration =
                    new DividerItemDecoration(rv.getContext(), DividerItemDecoration.VERTICAL);
            itemDecoration.setDrawable(d);
            rv.addItemDecoration(itemDecoration);
        }
    }

    /**
     * Attaches a click handler that navigates with the given action ID; a row absent from the XML
     * is left without one.
     */
    private void setOnPreferenceClickListener(int prefKey, final int navigationAction)
    {
        Preference pref = findPreference(prefKey);
        if (pref != null)
        {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // The NavController is found from the fragment's view, which exists whenever a
                    // row can be clicked; returning true marks the click as handled.
                    Navigation.findNavController( getView() ).
                            navigate(navigationAction);
                    return true;
                }
            });
        }
    }

    /**
     * The clear cache row first asks for confirmation; only Yes calls clearCache, and No just
     * closes the dialog.
     */
    private void setClearCachePrefs()
    {
        Preference pref = findPreference(R.string.pref_key_clear_cache);
        if (pref != null)
        {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("WEBLINK Server");
                    builder.setMessage("Confirm clear cache ?");

                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearCache();
                        }
                    });

                    builder.setNegativeButton("No", null);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return true;
                }
            });
        }
    }

    /**
     * Same confirmation flow as the cache row, calling clearLocalStorage on Yes.
     */
    private void setClearLocalStoragePrefs() {
        Preference pref = findPreference(R.string.pref_key_clear_local_storage);
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("WEBLINK Server");
                    builder.setMessage("Confirm clear local storage ?");

                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearLocalStorage();
                            }
                    });

                    builder.setNegativeButton("No", null);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return true;
                }
            });
        }
    }

    /**
     * The URL dialog is editable or read-only depending on WLHostSettings.useDefaultMinVersionURL.
     */
    private void setMinHostAppVersionPrefs()
    {
        Preference pref = findPreference(R.string.pref_min_supported_version_file_url);
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference){
                    String minVersionURL = m_preferences.getString(WLHostSettings.KEY_URL_MIN_SUPP_VERSION, "");
                    // A missing or blank stored value falls back to the demo URL resource; for
                    // example, a saved "   " trims to empty, so the demo URL is shown.
                    if (minVersionURL.trim().isEmpty()) {
                        minVersionURL = getString(R.string.url_min_version_demo);
                    }

                    boolean isURLFixed = WLHostSettings.getInstance().useDefaultMinVersionURL();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle("Minimum version URL");

                    // When not fixed, the field is prefilled and Ok stores the text exactly as
                    // typed, untrimmed, and apply writes it in the background. Saving an empty
                    // field makes the demo URL appear next time.
                    if (!isURLFixed) {
                        final EditText input = new EditText(getActivity());
                        input.setText(minVersionURL);
                        builder.setView(input);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                String newUrl = input.getText().toString();
                                m_preferences.edit().putString(WLHostSettings.KEY_URL_MIN_SUPP_VERSION,
                                        newUrl).apply();
                            }
                        });
                    }
                    else {
                        // When fixed, the URL that WLHostSettings reports is shown as plain text
                        // and there is nothing to save.
                        builder.setMessage(WLHostSettings.getInstance().getMinSupportedVersionURL());
                    }
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.show();
                    return true;
                }
            });
        }
    }

    private void clearCache() {
        // A temporary WebView on the application context is created only to reach the cache, which
        // all WebViews of the app share. Passing true also deletes files on disk, and destroy
        // frees the instance afterwards.
        WebView browser = new WebView(WLHost.getInstance().getApplication());
        browser.clearCache(true);
        browser.destroy();
        Toast.makeText(getActivity(), getString(R.string.success_clear_browser_cache), Toast.LENGTH_SHORT).show();
    }

    private void clearLocalStorage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("WEBLINK Server");
        builder.setMessage("Not implemented yet");

        builder.setPositiveButton("OK", null);
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
