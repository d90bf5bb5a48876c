package com.solrelio.plugininterfaceslib.interfaces;

/**
 * A user account of a service that the web apps use.
 */
public interface IAccountInfo {
    String getServiceName();

    String getUserName();

    Integer getImageResourceID();

    String getImageURL();

    boolean isLoggedIn();
}
