package com.solrelio.plugininterfaceslib.interfaces;

import android.webkit.ValueCallback;

/**
 * One web app's page, as the plugins see it.
 */
public interface IWebAppWrapper {
    void evaluateJavascript(String script, ValueCallback<String> resultCallback);

    void registerJavascriptInterface(Object object, String name);
}
