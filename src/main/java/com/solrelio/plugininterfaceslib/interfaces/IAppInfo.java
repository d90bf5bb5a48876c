package com.solrelio.plugininterfaceslib.interfaces;

import com.solrelio.weblink.core.EWLApplicationType;

import java.io.Serializable;

/**
 * The appInfo part of a manifest: the app's ID, how it runs, where a native app is installed
 * from, and how the home screen shows it.
 */
public interface IAppInfo extends Serializable {
    String getAppID();

    EWLApplicationType getAppType();

    String getInstallURL();

    boolean recommendOnHomeScreen();

    boolean supportsColorTinting();
}
