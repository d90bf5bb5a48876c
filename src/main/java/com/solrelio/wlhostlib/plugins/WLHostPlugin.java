package com.solrelio.wlhostlib.plugins;

import com.solrelio.plugininterfaceslib.interfaces.IPlugin;

/**
 * A host plugin that is only registered under its ID and offers nothing more.
 */
public abstract class WLHostPlugin implements IPlugin {
    private final String m_pluginID;

    protected WLHostPlugin(String pluginID) {
        m_pluginID = pluginID;
    }

    @Override
    public void init() {
    }

    @Override
    public void terminate() {
    }

    @Override
    public String getPluginID() {
        return m_pluginID;
    }
}
