/*
 * Passes the host's launch tokens and car screen app changes to the cast service over a bound
 * connection. While no binding is up, tokens queue in order and only the latest stop and start app
 * IDs are kept; onServiceConnected sends the tokens, then the stop, then the start. Every field is
 * guarded by this object's lock, which the connection callbacks take too.
 */
package com.solrelio.wlhostlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.service.interfaces.IWLCastService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The host's side of the cast service: starts and binds it, hands it the launch tokens, and turns
 * a change of the app on the car screen into a cast stop for the old app and a cast start for the
 * new one. What is asked before the binding is up is sent once it is.
 */
public class WLCastServiceManager {
    private static final String TAG = "WLCastServiceManager";
    private static final String CAST_SERVICE_CLASS = "com.solrelio.wlcastservice.WLCastService";

    private final Context m_context;
    private final List<String> m_pendingTokens = new ArrayList<>();
    private IWLCastService m_castService;
    /**
     * True once bindService succeeded; a disconnect leaves it true, as an auto-create binding
     * reconnects by itself, and only stopWLCastService clears it.
     */
    private boolean m_bound = false;
    private String m_currentAppID;
    /**
     * Hold a change made while unbound: A then B before the service connects leaves stop A and
     * start B, so on connect A is stopped and B started.
     */
    private String m_pendingStartAppID;
    private String m_pendingStopAppID;

    private final ServiceConnection m_connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (WLCastServiceManager.this) {
                m_castService = IWLCastService.Stub.asInterface(service);
                for (String token : m_pendingTokens) {
                    sendLaunchToken(token);
                }
                m_pendingTokens.clear();
                // The stop is sent before the start, and a null ID on either side sends nothing.
                sendCast(m_pendingStopAppID, false);
                sendCast(m_pendingStartAppID, true);
                m_pendingStopAppID = null;
                m_pendingStartAppID = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (WLCastServiceManager.this) {
                // Calls made until the service reconnects fall back to the pending fields.
                m_castService = null;
            }
        }
    };

    public WLCastServiceManager(Context context) {
        m_context = context;
    }

    public synchronized void startWLCastService() {
        Intent intent = new Intent(IWLCastService.class.getName()).setClassName(m_context, CAST_SERVICE_CLASS);
        m_context.startService(intent);
        // Binds only once; if bindService fails, m_bound stays false and the next call tries
        // again, while startService is sent on every call.
        if (!m_bound) {
            m_bound = m_context.bindService(intent, m_connection, Context.BIND_AUTO_CREATE);
            MCSLogger.log(MCSLogger.eInfo, TAG, "startWLCastService: bound=%b", m_bound);
        }
    }

    public synchronized void stopWLCastService() {
        if (m_bound) {
            m_context.unbindService(m_connection);
            m_bound = false;
        }
        m_castService = null;
        m_context.stopService(new Intent().setClassName(m_context, CAST_SERVICE_CLASS));
    }

    /**
     * A new token, which the cast service accepts from an app that the host launches with it.
     */
    public synchronized String generateLaunchToken() {
        String token = UUID.randomUUID().toString();
        if (m_castService != null) {
            sendLaunchToken(token);
        } else {
            m_pendingTokens.add(token);
        }
        return token;
    }

    public synchronized void onCurrentApplicationChanged(String appID) {
        // The same app again is ignored; a null ID passes, so a change to no app stops the
        // previous one and starts nothing.
        if (appID != null && appID.equals(m_currentAppID)) {
            return;
        }
        String previousAppID = m_currentAppID;
        m_currentAppID = appID;
        if (m_castService != null) {
            sendCast(previousAppID, false);
            sendCast(appID, true);
        } else {
            m_pendingStopAppID = previousAppID;
            m_pendingStartAppID = appID;
        }
    }

    /**
     * Mirroring has stopped: every cast app hears that cast stopped.
     */
    public synchronized void onWebLinkCastStopped() {
        m_currentAppID = null;
        // The pending stop is kept, so a binding that comes up later still stops the app that was
        // on screen; while unbound the service does not hear onWebLinkCastStopped.
        m_pendingStartAppID = null;
        if (m_castService != null) {
            try {
                m_castService.onWebLinkCastStopped();
            } catch (RemoteException e) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "onWebLinkCastStopped failed", e);
            }
        }
    }

    private void sendLaunchToken(String token) {
        try {
            m_castService.setLaunchToken(token);
        } catch (RemoteException e) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "setLaunchToken failed", e);
        }
    }

    private void sendCast(String appID, boolean start) {
        // A null ID stands for no app on that side, as for the first change or a change to none.
        if (appID == null) {
            return;
        }
        try {
            if (start) {
                m_castService.sendStartCast(new String[] {appID});
            } else {
                m_castService.sendStopCast(new String[] {appID});
            }
        } catch (RemoteException e) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "cast %s for %s failed", start ? "start" : "stop", appID, e);
        }
    }
}
