package com.solrelio.wlcastservice;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.service.interfaces.IWLCastService;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that represents a background Android Service used to start casting by WebLink Connection apps.
 *
 */
public class WLCastService extends Service {

    private static final String TAG = "WLCastService";

    private static final int IWLCAST_SERVICE_INTERFACE_REVISION_1 = 1;
    private static final int IWLCAST_SERVICE_INTERFACE_REVISION_CURRENT = IWLCAST_SERVICE_INTERFACE_REVISION_1;

    private final WLCastServiceInterfaceImpl m_wlCastServiceInterface = new WLCastServiceInterfaceImpl();

    private String m_clientPackage = "";

    private boolean m_clientBind = false;

    private List<String> m_launchTokenList = new ArrayList<>();

    private WLCastServiceMessenger m_WLCastServiceMessenger;
    private WLCastServiceImpl m_castServiceImpl;

    /**
     * This method is called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        MCSLogger.log(TAG, "WLCastService created!");
        m_castServiceImpl = WLCastServiceImpl.getInstance();
        m_castServiceImpl.init(this);

        m_WLCastServiceMessenger = new WLCastServiceMessenger(m_castServiceImpl);
        m_castServiceImpl.setWLCastServiceMessenger(m_WLCastServiceMessenger);
    }

    /**
     * This method is called every time a WLCast application calls
     * {@link android.app.Service#startService(Intent)} to run the service.
     *
     * @param intent intent
     * @param flags flags
     * @param startId startId
     * @return the value returned by the base implementation
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MCSLogger.log(TAG, "WLCastService started!");

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is called when the WLCastService is being terminated.
     */
    @Override
    public void onDestroy() {
        MCSLogger.log(TAG, "WLCastService destroyed!");

        m_castServiceImpl.terminate();
        m_launchTokenList.clear();

        super.onDestroy();
    }

    /**
     * Return the communication channel to the service. Returns null if
     * the bind action is not recognized.
     *
     * @param intent The Intent that was used to bind to this service.
     *
     * @return Return an IBinder through which clients can call on to the
     *         service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        MCSLogger.log(TAG, "onBind action: " + action);

        IBinder bind = null;
        if (IWLCastService.class.getName().equals(action)) {
            bind = m_wlCastServiceInterface;
        } else if ("WLCastSDK_Messenger_Action".equals(action)) {
            intent.getStringExtra("launchTokenKey");
            m_clientPackage = intent.getStringExtra("packageNameKey");
            m_clientBind = true;

            Messenger messenger = new Messenger(m_WLCastServiceMessenger.getIncomingHandler());
            bind = messenger.getBinder();
        }

        return bind;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Log info
        MCSLogger.log(TAG, "onUnbind: IntentAction: " + intent.getAction() +
                ", Package Key Extra: " + intent.getStringExtra("packageNameKey"));
        m_WLCastServiceMessenger.unregisterClient(intent.getStringExtra(
                "packageNameKey"));
        super.onUnbind(intent);
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        MCSLogger.log(TAG, "onTaskRemoved()");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopForeground(true);
                stopSelf();
                MCSLogger.log(TAG, "stopSelf executed");
            }
        }, 1000);
    }

    /**
     * Validate a given launch token against a list of previously set tokens
     * @param token The intent launch token
     * @return true if the token is validated, false otherwise
     */
    private boolean validateToken(String token) {
        if (m_launchTokenList.isEmpty()) {
            return false;
        } else {
            for (String t : m_launchTokenList) {
                if (t.equals(token)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Implementation for the IWLCastService AIDL communication interface
     */
    private class WLCastServiceInterfaceImpl extends IWLCastService.Stub {

        @Override
        public void sendStartCast(String[] request) throws RemoteException {
            m_castServiceImpl.sendCastStarted(request);
        }

        @Override
        public void sendStopCast(String[] request) throws RemoteException {
            m_castServiceImpl.sendCastTerminated(request);
        }

        @Override
        public boolean checkBindAppsAvailable() throws RemoteException {
            return m_clientBind;
        }

        @Override
        public void setLaunchToken(String token) throws RemoteException {
            m_launchTokenList.add(token);
        }

        @Override
        public void onWebLinkCastStopped() throws RemoteException {
            m_castServiceImpl.onWebLinkCastStopped();
        }

        @Override
        public int getInterfaceRevision() throws RemoteException {
            return IWLCAST_SERVICE_INTERFACE_REVISION_CURRENT;
        }
    }

}
