package com.solrelio.wlhostlib;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the sign-in services behind the user accounts. The services are the names in
 * R.array.account_services; signing in to any of them succeeds at once, as the user
 * R.string.account_stand_in_user.
 */
class SignInServicesStandIn {
    private final Context m_context;

    SignInServicesStandIn(Context context) {
        m_context = context;
    }

    List<String> getServiceNames() {
        return Arrays.asList(m_context.getResources().getStringArray(R.array.account_services));
    }

    /**
     * The name of the user signed in to the service.
     */
    String signIn(String serviceName) {
        return m_context.getString(R.string.account_stand_in_user);
    }
}
