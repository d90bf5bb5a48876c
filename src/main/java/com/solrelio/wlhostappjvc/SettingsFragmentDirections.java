/*
 * Supplies NavDirections for each action that leaves the settings screen. Every method wraps one
 * action ID from the navigation graph in an ActionOnlyNavDirections, which carries no arguments
 * and is ready to pass to NavController.navigate.
 */
package com.solrelio.wlhostappjvc;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class SettingsFragmentDirections {
  /**
   * Private because the class only holds static factory methods.
   */
  private SettingsFragmentDirections() {
  }

  /**
   * Each call returns a new object; the destination is resolved from the action ID when navigation
   * happens.
   */
  public static NavDirections actionSettingsFragmentToWiFiP2PFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_wiFiP2PFragment);
  }

  public static NavDirections actionSettingsFragmentToFaqFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_faqFragment);
  }

  public static NavDirections actionSettingsFragmentToAboutFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_aboutFragment);
  }

  public static NavDirections actionSettingsFragmentToWLCastSettingsFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_WLCastSettingsFragment);
  }

  public static NavDirections actionSettingsFragmentToKeyboardsFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_keyboardsFragment);
  }

  public static NavDirections actionSettingsFragmentToDebugSettingsPreferenceFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_debugSettingsPreferenceFragment);
  }

  public static NavDirections actionSettingsFragmentToClientInformationNavigation() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_clientInformationNavigation);
  }
}
