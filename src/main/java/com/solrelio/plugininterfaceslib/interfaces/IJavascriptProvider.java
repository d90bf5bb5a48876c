package com.solrelio.plugininterfaceslib.interfaces;

/**
 * A plugin that offers JavaScript to the web apps hears each web app's lifecycle.
 */
public interface IJavascriptProvider {
    void onWebAppInitialized(IWebAppWrapper webAppWrapper);

    void onWebAppFinishedLoading(IWebAppWrapper webAppWrapper);

    void onWebAppActivated(IWebAppWrapper webAppWrapper);

    void onWebAppDeactivated(IWebAppWrapper webAppWrapper);

    void onWebAppTerminated(IWebAppWrapper webAppWrapper);
}
