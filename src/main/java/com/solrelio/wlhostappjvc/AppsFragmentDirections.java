/*
 * Supplies the navigation action from the apps list to the categories screen, carrying no
 * arguments.
 */
package com.solrelio.wlhostappjvc;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class AppsFragmentDirections {
  private AppsFragmentDirections() {
  }

  public static NavDirections actionAppsFragmentToCategoriesFragment() {
    return new ActionOnlyNavDirections(R.id.action_appsFragment_to_categoriesFragment);
  }
}
