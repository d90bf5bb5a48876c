/*
 * Static factories that each wrap one navigation action id from the client information screen in
 * an ActionOnlyNavDirections, ready for NavController.navigate.
 */
package com.solrelio.wlhostappjvc;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class ClientInformationFragmentDirections {
    /**
     * The private constructor keeps the class from being instantiated outside itself. It only
     * groups static methods.
     */
    private ClientInformationFragmentDirections() {}

    /**
     * ActionOnlyNavDirections carries no arguments, so every action here reaches its target with
     * an empty argument bundle, and callers cannot add arguments through these objects.
     */
    public static NavDirections actionClientInformationFragmentToClientIdentityFragment() {
        return new ActionOnlyNavDirections(R.id.action_clientInformationFragment_to_clientIdentityFragment);
    }

    public static NavDirections actionClientInformationFragmentToClientFeaturesFragment() {
        return new ActionOnlyNavDirections(R.id.action_clientInformationFragment_to_clientFeaturesFragment);
    }

    public static NavDirections actionClientInformationFragmentToClientDisplayResolutionFragment() {
        return new ActionOnlyNavDirections(R.id.action_clientInformationFragment_to_clientDisplayResolutionFragment);
    }

    public static NavDirections actionClientInformationFragmentToCompatibilityFragment() {
        return new ActionOnlyNavDirections(R.id.action_clientInformationFragment_to_compatibilityFragment);
    }

    public static NavDirections actionClientInformationFragmentToPingCmdInfoFragment() {
        return new ActionOnlyNavDirections(R.id.action_clientInformationFragment_to_pingCmdInfoFragment);
    }

    public static NavDirections actionClientInformationFragmentToEncoderSettingsFragment() {
        return new ActionOnlyNavDirections(R.id.action_clientInformationFragment_to_encoderSettingsFragment);
    }

    public static NavDirections actionClientInformationFragmentToDriverRestrictionFragment() {
        return new ActionOnlyNavDirections(R.id.action_clientInformationFragment_to_driverRestrictionFragment);
    }
}
