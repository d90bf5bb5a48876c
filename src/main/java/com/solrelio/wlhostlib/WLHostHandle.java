package com.solrelio.wlhostlib;

import android.content.Context;
import android.os.Handler;

import com.solrelio.wlhostlib.webview_manager.WLWebViewPresenter;

/**
 * What the host hands to its parts: the application context and the main thread's handler. The
 * car-screen presenter is given too; no part asks for it yet.
 */
public class WLHostHandle {
    private final Context m_context;
    private final Handler m_handler;

    public WLHostHandle(Context context, Handler handler, WLWebViewPresenter presenter) {
        m_context = context;
        m_handler = handler;
    }

    public Context getContext() {
        return m_context;
    }

    public Handler getHandler() {
        return m_handler;
    }
}
