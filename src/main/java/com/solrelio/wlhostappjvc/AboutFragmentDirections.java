/*
 * Static factories for the navigation actions leaving the about screen; each wraps one action ID
 * in an ActionOnlyNavDirections with no arguments, for a NavController's navigate call.
 */
package com.solrelio.wlhostappjvc;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class AboutFragmentDirections
{
    private AboutFragmentDirections()
    {
    }

    @NonNull
    public static NavDirections actionAboutFragmentToOpenSourceSoftwareFragment()
    {
        return new ActionOnlyNavDirections( R.id.action_aboutFragment_to_openSourceSoftwareFragment );
    }

    @NonNull
    public static NavDirections actionAboutFragmentToWebContentFragment()
    {
        return new ActionOnlyNavDirections( R.id.action_aboutFragment_to_webContentFragment );
    }
}
