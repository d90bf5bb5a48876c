/*
 * Gives web apps read access to the application catalog and pushes an 'updated' event to them when
 * it changes. Each web app gets its own helper, stored in m_viewsMap. The helper is created and
 * registered on initialization, and the catalog script is injected when loading finishes. On
 * termination the helper is removed and detached. onAppsChanged posts work to the main looper that
 * emits the event through every helper present when it runs. m_viewsMap and m_appsManager are
 * guarded by the plugin's monitor, while each helper's wrapper field is guarded by that helper's
 * own monitor.
 */
package com.solrelio.wlhostlib.plugins;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebAppWrapper;
import com.solrelio.wlhostlib.R;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLHostHandle;
import com.solrelio.wlhostlib.WLHostUtils;
import com.solrelio.wlhostlib.apps_manager.WLAppsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class AppsManagerPlugin implements IPlugin, IJavascriptProvider
{
    private static final String TAG = "AppsManagerPlugin";

    private static final String PLUGIN_ID =  "com.solrelio.wlhost.WLAppsManager";
    private static final String INTERFACE_NAME = "WebLinkHostAppsManager";
    /**
     * Read once when the class loads and shared by every plugin instance.
     */
    private static final String ms_jsAppsManagerInject = WLHostUtils.readResource(R.raw.apps_manager_inject);
    private static final String ms_jsEmitUpdatedEvent = "WebLink.appsManager.emit('updated');";

    private WLAppsManager m_appsManager;
    /**
     * One helper per web app, keyed by its wrapper.
     */
    private Map<IWebAppWrapper, JavascriptProviderHelper> m_viewsMap = new HashMap<IWebAppWrapper, JavascriptProviderHelper>();

    /**
     * Inner class, so catalog requests read whatever apps manager the plugin currently holds.
     */
    private class JavascriptProviderHelper
    {
        private IWebAppWrapper m_webViewWrapper;

        JavascriptProviderHelper(IWebAppWrapper webViewWrapper)
        {
            m_webViewWrapper = webViewWrapper;
        }

        void init()
        {
            // Runs on every finished load of the web app, so a reload injects the script again.
            sendJSCommand(ms_jsAppsManagerInject);
        }

        void terminate()
        {
            // Once cleared, sendJSCommand and onAppsChanged do nothing, so a notification still
            // queued for this web app is dropped.
            m_webViewWrapper = null;
        }

        @JavascriptInterface
        public synchronized String getApplicationCatalog()
        {
            // Without an apps manager, whether init failed or after terminate, the result is "[]".
            JSONArray jsonApps = new JSONArray();
            if (m_appsManager != null)
            {
                jsonApps = m_appsManager.getApplicationsAsJSON();
            }
            return jsonApps.toString();
        }

        private synchronized void sendJSCommand(String jsCommand)
        {
            if (m_webViewWrapper != null)
            {
                m_webViewWrapper.evaluateJavascript(jsCommand, null);
            }
        }

        public synchronized void onAppsChanged()
        {
            if (m_webViewWrapper != null)
            {
                // sendJSCommand checks for null again; the monitor is reentrant, so calling it
                // here does not block.
                sendJSCommand(ms_jsEmitUpdatedEvent);
            }
        }
    }

    public AppsManagerPlugin(WLHostHandle handle)
    {
    }

    @Override
    public synchronized void onWebAppInitialized(IWebAppWrapper webViewWrapper)
    {
        JavascriptProviderHelper jsHelper = m_viewsMap.get(webViewWrapper);
        // A repeated initialization for the same wrapper keeps the existing helper, so the
        // interface is registered only once.
        if (jsHelper == null)
        {
            MCSLogger.log(MCSLogger.eInfo, "Creating javascript helper for " + webViewWrapper.toString());
            jsHelper = new JavascriptProviderHelper(webViewWrapper);
            webViewWrapper.registerJavascriptInterface(jsHelper, INTERFACE_NAME);
            m_viewsMap.put(webViewWrapper, jsHelper);
        }
    }

    @Override
    public void onWebAppFinishedLoading(IWebAppWrapper webViewWrapper)
    {
        JavascriptProviderHelper jsHelper = m_viewsMap.get(webViewWrapper);
        if (jsHelper == null)
        {
            // A load that finishes before initialization logs an error and skips the injection.
            MCSLogger.log(MCSLogger.eError, TAG, "onWebviewCreated() not called!");
            return;
        }

        MCSLogger.log(MCSLogger.eInfo, "Initializing javascript helper for " + webViewWrapper.toString());
        jsHelper.init();
    }

    @Override
    public void onWebAppActivated(IWebAppWrapper webAppWrapper) {

    }

    @Override
    public void onWebAppDeactivated(IWebAppWrapper webAppWrapper) {

    }

    @Override
    public synchronized void onWebAppTerminated(IWebAppWrapper webViewWrapper)
    {
        // Removing before terminating means no onAppsChanged pass that copies the map later
        // reaches this helper.
        JavascriptProviderHelper jsHelper = m_viewsMap.remove(webViewWrapper);
        // Null when the web app was already terminated or never initialized, and then there is
        // nothing to detach.
        if (jsHelper != null)
        {
            MCSLogger.log(MCSLogger.eInfo, "Terminating javascript helper for " + webViewWrapper.toString());
            jsHelper.terminate();
        }
    }

    @Override
    public synchronized void init()
    {
        MCSLogger.log(MCSLogger.eDebug, "Initializing plugin!");
        WLHost host = WLHost.getInstance();
        // This may be null; catalog requests then return an empty array.
        m_appsManager = host.getAppManager();

        if (m_appsManager == null)
        {
            MCSLogger.log(MCSLogger.eWarning, "Failed to obtain a reference to the Application Manager!");
        }
    }

    @Override
    public synchronized void terminate()
    {
        MCSLogger.log(MCSLogger.eInfo, "Terminating plugin!");
        for(Map.Entry<IWebAppWrapper, JavascriptProviderHelper> entry : m_viewsMap.entrySet())
        {
            // Detaching before clearing means any notification runnable that copied the map
            // earlier finds these helpers inert.
            entry.getValue().terminate();
        }
        m_viewsMap.clear();
        // From here on, getApplicationCatalog returns "[]" until init runs again.
        m_appsManager = null;
    }

    public synchronized void onAppsChanged(boolean isUpdated)
    {
        MCSLogger.log(MCSLogger.eInfo, TAG, "Application catalog changed. Notifying web apps!");
        // Web views are notified on the main thread
        Looper mainLooper = WLHost.getInstance().getApplication().getMainLooper();
        // Each call posts its own runnable to the one main queue, so three calls in a row emit
        // 'updated' three times to each web app present at run time.
        Handler mainLoopHandler = new Handler(mainLooper);
        Runnable onAppsChangedRunnable = new Runnable() {
            @Override
            public void run() {
                // The map is read when the runnable runs, not when it is posted. Web apps added or
                // removed in between change who is notified. The helpers are copied under the
                // plugin's monitor and notified outside it.
                List<JavascriptProviderHelper> helpers;
                synchronized (AppsManagerPlugin.this)
                {
                    helpers = new ArrayList<>(m_viewsMap.values());
                }
                for (JavascriptProviderHelper helper : helpers)
                {
                    // Runs on the main thread without the plugin lock, so web apps can be added or
                    // removed while notifications are sent.
                    helper.onAppsChanged();
                }
            }
        };
        mainLoopHandler.post(onAppsChangedRunnable);
    }

    @Override
    public String getPluginID()
    {
        return PLUGIN_ID;
    }
}
