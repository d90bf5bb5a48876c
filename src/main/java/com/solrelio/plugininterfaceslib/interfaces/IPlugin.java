package com.solrelio.plugininterfaceslib.interfaces;

/**
 * A host plugin: the host registers it, then inits it once and terminates it at shutdown.
 */
public interface IPlugin {
    void init();

    void terminate();

    String getPluginID();
}
