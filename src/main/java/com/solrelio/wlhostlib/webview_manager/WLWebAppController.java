package com.solrelio.wlhostlib.webview_manager;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrelio.plugininterfaceslib.interfaces.WebViewResourceRequest;
import com.solrelio.wlhostlib.apps_manager.WLApplication;

/**
 * One web app around one web view. activate loads the app's start page (its unpacked bundle's
 * index when it has one (the apps manager sets it), else the manifest's start URL) unless it is loaded already; the delegate
 * hears the state changes, the load errors, every URL the page is about to open, and when the app
 * is ready to be shown. terminate unloads it, as if its process had ended.
 */
public class WLWebAppController {

    public enum EWebAppState {
        NotLoaded,
        Loading,
        FinishedLoading,
    }

    public interface IWebAppControllerDelegate {
        void onAppStateChanged(WLApplication application, EWebAppState oldState, EWebAppState newState);

        boolean shouldOverrideUrlLoading(WLApplication application, WebViewResourceRequest request);

        void onAppReadyToBePresented(WLApplication application);

        void onErrorReceived(WLApplication application, int errorCode, String description);
    }

    private final WLWebAppWrapper m_wrapper;
    private final IWebAppControllerDelegate m_delegate;
    private EWebAppState m_state = EWebAppState.NotLoaded;

    public WLWebAppController(WLWebAppWrapper wrapper, IWebAppControllerDelegate delegate) {
        m_wrapper = wrapper;
        m_delegate = delegate;
        wrapper.getWebView().setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return m_delegate.shouldOverrideUrlLoading(m_wrapper.getApplication(),
                        new WebViewResourceRequest(request.getUrl().toString()));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (m_state == EWebAppState.Loading) {
                    setState(EWebAppState.FinishedLoading);
                    m_delegate.onAppReadyToBePresented(m_wrapper.getApplication());
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    m_delegate.onErrorReceived(m_wrapper.getApplication(), error.getErrorCode(),
                            String.valueOf(error.getDescription()));
                }
            }
        });
    }

    public WLWebAppWrapper getWrapper() {
        return m_wrapper;
    }

    public EWebAppState getState() {
        return m_state;
    }

    /**
     * Loads the start page, unless the app is loading or loaded. The system app (no application)
     * loads the pages its manager gives it.
     */
    public void activate() {
        WLApplication application = m_wrapper.getApplication();
        if (m_state == EWebAppState.NotLoaded && application != null) {
            setState(EWebAppState.Loading);
            m_wrapper.getWebView().loadUrl(getStartPage(application));
        }
        m_wrapper.getWebView().onResume();
    }

    public void deactivate() {
        m_wrapper.getWebView().onPause();
    }

    public void terminate() {
        WLWebView webView = m_wrapper.getWebView();
        webView.stopLoading();
        webView.loadUrl("about:blank");
        webView.clearHistory();
        setState(EWebAppState.NotLoaded);
    }

    public void onWebViewBroughtToTop() {
        m_wrapper.getWebView().requestFocus();
    }

    public void onWebViewSentToBack() {
        m_wrapper.getWebView().clearFocus();
    }

    /**
     * The system app's manager moves its controller back to Loading for each page it shows.
     */
    void onPageRequested() {
        m_state = EWebAppState.Loading;
    }

    private void setState(EWebAppState newState) {
        EWebAppState oldState = m_state;
        m_state = newState;
        if (oldState != newState && m_wrapper.getApplication() != null) {
            m_delegate.onAppStateChanged(m_wrapper.getApplication(), oldState, newState);
        }
    }

    private static String getStartPage(WLApplication application) {
        String startPage = application.getManifest().getStartURL();
        if (!application.getIndexPath().isEmpty()) {
            startPage = "file://" + application.getLocalBundlePath() + application.getIndexPath();
            String params = application.getStartParams();
            if (params != null && !params.isEmpty()) {
                startPage += "?" + params;
            }
        }
        return startPage;
    }
}
