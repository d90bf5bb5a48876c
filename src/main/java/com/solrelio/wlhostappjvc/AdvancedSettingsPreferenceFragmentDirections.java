/*
 * Static factories for the four navigation actions leaving the advanced settings screen, each
 * wrapping one action ID in an ActionOnlyNavDirections with no arguments. These are the same
 * action IDs that AdvancedSettingsPreferenceFragment passes directly to navigate when its rows are
 * clicked.
 */
package com.solrelio.wlhostappjvc;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class AdvancedSettingsPreferenceFragmentDirections
{
    /**
     * The private constructor keeps the class from being instantiated; only its static methods are
     * used.
     */
    private AdvancedSettingsPreferenceFragmentDirections()
    {
    }

    @NonNull
    public static NavDirections actionAdvancedSettingsPreferenceFragmentToSecurityPreferenceFragment()
    {
        return new ActionOnlyNavDirections( R.id.action_advancedSettingsPreferenceFragment_to_securityPreferenceFragment );
    }

    @NonNull
    public static NavDirections actionAdvancedSettingsPreferenceFragmentToRatingPreferenceFragment()
    {
        return new ActionOnlyNavDirections( R.id.action_advancedSettingsPreferenceFragment_to_ratingPreferenceFragment );
    }

    @NonNull
    public static NavDirections actionAdvancedSettingsPreferenceFragmentToAudioSettingsPreferenceFragment()
    {
        return new ActionOnlyNavDirections( R.id.action_advancedSettingsPreferenceFragment_to_audioSettingsPreferenceFragment );
    }

    @NonNull
    public static NavDirections actionAdvancedSettingsPreferenceFragmentToDebugAppsFragment()
    {
        return new ActionOnlyNavDirections( R.id.action_advancedSettingsPreferenceFragment_to_debugAppsFragment );
    }
}
