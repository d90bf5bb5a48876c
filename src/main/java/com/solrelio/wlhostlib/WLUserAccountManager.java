package com.solrelio.wlhostlib;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrelio.plugininterfaceslib.interfaces.IAccountInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The user accounts of the services that the web apps use, one per service of the sign-in
 * services (SignInServicesStandIn). The logged-in accounts are kept in preferences, by service name,
 * with their user name.
 */
public class WLUserAccountManager {
    private static final String PREFS_NAME = "user_accounts";

    private SignInServicesStandIn m_signIn;
    private SharedPreferences m_loggedIn;

    public void init() {
        Context context = WLHost.getInstance().getApplication();
        m_signIn = new SignInServicesStandIn(context);
        m_loggedIn = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void terminate() {
    }

    public void logIn(String serviceName) {
        m_loggedIn.edit().putString(serviceName, m_signIn.signIn(serviceName)).apply();
    }

    public void logOut(String serviceName) {
        m_loggedIn.edit().remove(serviceName).apply();
    }

    /**
     * A new list, which the caller may sort or change.
     */
    public List<IAccountInfo> getAvailableAccounts() {
        List<IAccountInfo> accounts = new ArrayList<>();
        for (String serviceName : m_signIn.getServiceNames()) {
            accounts.add(new Account(serviceName, m_loggedIn.getString(serviceName, null)));
        }
        return accounts;
    }

    private static class Account implements IAccountInfo {
        private final String m_serviceName;
        private final String m_userName;

        Account(String serviceName, String userName) {
            m_serviceName = serviceName;
            m_userName = userName;
        }

        @Override
        public String getServiceName() {
            return m_serviceName;
        }

        @Override
        public String getUserName() {
            return m_userName == null ? "" : m_userName;
        }

        @Override
        public Integer getImageResourceID() {
            return R.drawable.account_icon;
        }

        @Override
        public String getImageURL() {
            return null;
        }

        @Override
        public boolean isLoggedIn() {
            return m_userName != null;
        }
    }
}
