package com.solrelio.wlhostlib.webview_manager;

import android.content.Context;
import android.webkit.WebView;

/**
 * A web view on the car screen, for one web app or the system app.
 */
public class WLWebView extends WebView {
    public WLWebView(Context context) {
        super(context);
    }
}
