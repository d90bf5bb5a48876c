/*
 * A list preference whose choices can grow at runtime. Picking the entry whose value is "@new_val"
 * opens a text dialog instead of storing that value. Typed values are kept as a string set in
 * shared preferences under the key plus "_list". They are merged into the choices when the
 * preference joins the hierarchy and again after each new value, and the typed value then becomes
 * the selection.
 */
package com.solrelio.wlhostappjvc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CustomListPreference extends ListPreference
        implements Preference.OnPreferenceChangeListener {
    /**
     * Sentinel entry value that opens the add-value dialog instead of being saved.
     */
    private static final String NEW_VAL = "@new_val";

    public CustomListPreference(Context context) {
        this(context, null);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        if (value.equals(NEW_VAL)) {
            // create a dialog to add new value
            final EditText input = new EditText(getContext());
            new AlertDialog.Builder(getContext())
                                         .setTitle(getTitle())
                    .setView(input)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            String newValue = input.getText().toString();
                            // add new value to the list
                            String key = getKey()  + "_list";
                            SharedPreferences prefs = getSharedPreferences();
                            // The set from getStringSet is copied before adding to it, since
                            // SharedPreferences does not allow that instance to be changed.
                            Set<String> savedValues = new HashSet<>(prefs.getStringSet(key, new HashSet<String>()));
                            savedValues.add(newValue);
                            prefs.edit().putStringSet(key, savedValues).commit();
                            // The choices are rebuilt first, so the new value is already among the
                            // entries when it is selected.
                            addSavedValues();
                            // select the new value
                            setValue(newValue);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // do nothing
                        }
                    })
                                         .show();
            // Returning false keeps the sentinel from being persisted. The real value is set
            // later, from the dialog's Ok button.
            return false;
        }
        return true;
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        addSavedValues();
    }

    /** The values typed before (saved under "<key>_list") are choices, before the last one (Other…). */
    private void addSavedValues() {
        List<CharSequence> entries = new ArrayList<>(Arrays.asList(getEntries()));
        List<CharSequence> values = new ArrayList<>(Arrays.asList(getEntryValues()));
        for (String saved : getSharedPreferences().getStringSet(getKey() + "_list", new HashSet<String>())) {
            if (!values.contains(saved)) {
                // Each saved value goes just before the current last entry, so the final entry
                // stays last. This needs at least one entry. The contains check skips values
                // already merged by an earlier call.
                entries.add(entries.size() - 1, saved);
                values.add(values.size() - 1, saved);
            }
        }
        setEntries(entries.toArray(new CharSequence[0]));
        setEntryValues(values.toArray(new CharSequence[0]));
    }
}
