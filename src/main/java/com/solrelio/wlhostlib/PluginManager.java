/*
 * Keeps the registered plugins in registration order, runs init and terminate on each, and passes
 * each web app lifecycle call only to the plugins that implement IJavascriptProvider, so the
 * manager itself serves the host as one provider.
 */
package com.solrelio.wlhostlib;

import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebAppWrapper;
import com.solrelio.wlhostlib.apps_manager.WLAppsManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Holds the host's plugins, inits and terminates them, and hands each web app's lifecycle on to
 * every plugin that offers JavaScript.
 */
public class PluginManager implements IJavascriptProvider {
    /**
     * Copy-on-write, so a plugin registered while a loop runs does not disturb it; the loop sees
     * the list as it was when it began.
     */
    private final List<IPlugin> m_plugins = new CopyOnWriteArrayList<>();

    public PluginManager(WLAppsManager appsManager, WLUserAccountManager accountManager) {
    }

    /**
     * A null plugin (one the host did not create) is left out.
     */
    public void registerPlugin(IPlugin plugin) {
        if (plugin != null) {
            m_plugins.add(plugin);
        }
    }

    public void init() {
        // Called in registration order; an exception from one plugin ends the loop and propagates
        // to the caller.
        for (IPlugin plugin : m_plugins) {
            plugin.init();
        }
    }

    public void terminate() {
        for (IPlugin plugin : m_plugins) {
            plugin.terminate();
        }
    }

    @Override
    public void onWebAppInitialized(IWebAppWrapper webAppWrapper) {
        forEachJavascriptProvider(provider -> provider.onWebAppInitialized(webAppWrapper));
    }

    @Override
    public void onWebAppFinishedLoading(IWebAppWrapper webAppWrapper) {
        forEachJavascriptProvider(provider -> provider.onWebAppFinishedLoading(webAppWrapper));
    }

    @Override
    public void onWebAppActivated(IWebAppWrapper webAppWrapper) {
        forEachJavascriptProvider(provider -> provider.onWebAppActivated(webAppWrapper));
    }

    @Override
    public void onWebAppDeactivated(IWebAppWrapper webAppWrapper) {
        forEachJavascriptProvider(provider -> provider.onWebAppDeactivated(webAppWrapper));
    }

    @Override
    public void onWebAppTerminated(IWebAppWrapper webAppWrapper) {
        forEachJavascriptProvider(provider -> provider.onWebAppTerminated(webAppWrapper));
    }

    private void forEachJavascriptProvider(Consumer<IJavascriptProvider> call) {
        // With plugin A, a JavaScript provider, and plugin B, not one, only A receives the call.
        for (IPlugin plugin : m_plugins) {
            if (plugin instanceof IJavascriptProvider) {
                call.accept((IJavascriptProvider) plugin);
            }
        }
    }
}
