package com.solrelio.wlhostlib;

import com.solrelio.plugininterfaceslib.interfaces.IAccountInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The user accounts of the services that the web apps use. No account service is registered with
 * this host, so the list is empty.
 */
public class WLUserAccountManager {
    public void init() {
    }

    public void terminate() {
    }

    public void logIn(String serviceName) {
    }

    public void logOut(String serviceName) {
    }

    /**
     * A new list, which the caller may sort or change.
     */
    public List<IAccountInfo> getAvailableAccounts() {
        return new ArrayList<>();
    }
}
