package com.solrelio.wlmediamanager;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.audioconfig.AudioFormat;
import com.solrelio.weblink.core.audioconfig.EAudioOutputType;
import com.solrelio.weblink.utils.IServiceHandlerNotification;
import com.solrelio.weblink.utils.ServiceHandler;
import com.solrelio.wlmediamanager.interfaces.IWLAudioManager;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStream;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a class that provides access to the WLAudioManager component..
 */
public class WLAudioManager {
    private static final String TAG = "WLAudioManager";

    private boolean m_initialized = false;
    private IWLAudioManager m_wlAudioManager;
    private String m_appID = "";
    private Map<String,com.solrelio.wlmediamanager.interfaces.IChannelConfigObserver> m_observersMap;

    /**
     * Eagerly created singleton; the constructor is private, so getInstance() is the only way to
     * reach it.
     */
    private static final WLAudioManager instance = new WLAudioManager();

    private WLAudioManager() {
        m_observersMap = new HashMap<String, com.solrelio.wlmediamanager.interfaces.IChannelConfigObserver>();
    }

    /**
     * Returns an instance to the global <b>WLAudioManager</b> class.
     */
    public static WLAudioManager getInstance() {
        return instance;
    }

    /**
     * Initializes the WLAudioManager class.
     * @param serviceContext a context used to obtain the application's package name.
     */
    public synchronized void init(Context serviceContext) {
        // Only the first call takes effect. Later calls just log and return, so the app ID stays
        // the package name from the first context.
        if (!m_initialized) {
            Context context = serviceContext.getApplicationContext();
            m_appID = context.getPackageName();

            // The method is synchronized, so the flag is set before registering. Concurrent init()
            // calls therefore register only one notification listener.
            m_initialized = true;

            ServiceHandler.getInstance().registerNotification(new IServiceHandlerNotification() {

                @Override
                public void onWLServiceReady(EServiceInterface serviceInterface) {
                    // The listener receives events for every service interface; only AUDIO_MANAGER
                    // events change this object.
                    if (serviceInterface == EServiceInterface.AUDIO_MANAGER) {
                        IBinder service = ServiceHandler.getInstance().getService(EServiceInterface.AUDIO_MANAGER);
                        // If getService() returns null, any earlier interface is left in place.
                        if (service != null) {
                            m_wlAudioManager = IWLAudioManager.Stub.asInterface(service);
                            MCSLogger.log(TAG, "ServiceConnection to WLAudioManager connected!");
                        }
                    }
                }

                @Override
                public void onWLServiceError(EServiceInterface serviceInterface) {
                    if (serviceInterface == EServiceInterface.AUDIO_MANAGER) {

                    }
                }

                @Override
                public void onWLServiceLost(EServiceInterface serviceInterface) {
                    if (serviceInterface == EServiceInterface.AUDIO_MANAGER) {
                        MCSLogger.log(TAG, "ServiceConnection to WLAudioManager disconnected!");
                        // After this, every call below falls back to its default result until
                        // AUDIO_MANAGER is reported ready again.
                        m_wlAudioManager = null;
                    }
                }
            });
        }
        else {
            MCSLogger.log(TAG, "already initialized!");
        }
    }

    /**
     * Indicates whether the service is currently bound.
     * @return <b>true</b> if the WLAudioManager interface is currently bound.
     */
    public boolean isAudioConnected() {
        return m_wlAudioManager != null;
    }

    /**
     * Exposes the IWLAudioManager interface.
     * @return an instance of the IWLAudioManager interface.
     * @see IWLAudioManager
     */
    public IWLAudioManager getAudioManagerInterface() {
        // May be null before the service is ready or after it is lost.
        return m_wlAudioManager;
    }

    /**
     * Starts an audio stream in the framework.
     * @param priority priority for the stream.
     * @param audioFormat audio format of the stream.
     * @param initialFocusState initial focus state for the stream.
     * @param notification interface from the client that will receive callbacks about any audio
     * related event.
     * @return a WLAudioStream instance representing the new audio stream.
     * @throws IllegalArgumentException if a loss or blocked focus state is provided.
     */
    public WLAudioStream startAudioStream(int priority, AudioFormat audioFormat, EAudioFocusState initialFocusState, IWLAudioStreamNotification notification) throws IllegalArgumentException {
        String appID = m_appID;
        WLAudioStream result = null;

        // Loss and blocked states are rejected before the service is checked, so this throws even
        // when unbound. A null focus state makes the enum switch throw NullPointerException.
        switch (initialFocusState) {
            case AF_Blocked_Permission:
            case AF_Loss:
            case AF_Loss_MayDuck:
            case AF_Loss_Transient:
            case AF_Loss_TransientCanDuck:
                throw new IllegalArgumentException("Cannot request audio stream with loss focus.");
        }

        if (m_wlAudioManager != null) {
            try {
                // The local stream is built first so its notification bridge can be handed to the
                // service. It gets its stream interface only if the service returns one; otherwise
                // it is dropped.
                WLAudioStream tempWLAudioStream = new WLAudioStream(notification);
                IWLAudioStream wlAudioStreamInterface = m_wlAudioManager.startAudioStream(appID, priority, new WLAudioFormat(audioFormat), initialFocusState, tempWLAudioStream.getNotificationBridge());
                if (wlAudioStreamInterface != null) {
                    MCSLogger.log(TAG, "startAudioStream: created WLAudioStream");
                    tempWLAudioStream.setStreamInterface(wlAudioStreamInterface);
                    result = tempWLAudioStream;
                }
            }
            catch (RemoteException e) {
                MCSLogger.log(TAG, "startAudioStream:" + e.getLocalizedMessage());
                MCSLogger.printStackTrace(TAG, e);
            }
        }
        else {
            MCSLogger.log(TAG, "interface to WLAudioManager is null!");
        }

        // Null when unbound, when the remote call throws, or when the service returns no stream.
        return result;
    }

    /**
     * Requests audio focus for a given audio stream.
     * @param stream audio stream for which focus is requested.
     * @return the current focus for that stream.
     * @throws IllegalArgumentException if the provided stream is null.
     */
    public EAudioFocusState requestAudioFocus(WLAudioStream stream) throws IllegalArgumentException {
        String appID = m_appID;
        // Returned when unbound or when the remote call throws.
        EAudioFocusState result = EAudioFocusState.AF_Blocked_Permission;

        if (stream == null) {
            throw new IllegalArgumentException("requesting focus for null stream");
        }

        if (m_wlAudioManager != null) {
            try {
                result = m_wlAudioManager.requestAudioFocus(appID, stream.getInterface());
            }
            catch (RemoteException e) {
                MCSLogger.log(TAG, "requestAudioFocus:" + e.getLocalizedMessage());
                MCSLogger.printStackTrace(TAG, e);
            }
        }
        else {
            MCSLogger.log(TAG, "interface to WLAudioManager is null!");
        }

        return result;
    }

    /**
     * Abandon audio focus for the given stream.
     * @param stream audio stream for which focus must be abandoned.
     * @throws IllegalArgumentException if the provided stream is null.
     */
    public void abandonAudioFocus(WLAudioStream stream) throws IllegalArgumentException {

        String appID = m_appID;

    	// The null check runs before the binding check, so a null stream throws even when unbound.
    	if (stream == null) {
            throw new IllegalArgumentException("requesting focus for null stream");
        }
    	
    	if (m_wlAudioManager != null) {
            try {
                m_wlAudioManager.abandonAudioFocus(appID, stream.getInterface());
            }
            catch (RemoteException e) {
            	MCSLogger.log(TAG, "abandonAudioFocus:" + e.getLocalizedMessage());
            	MCSLogger.printStackTrace(TAG, e);
            }
        }
        else {
            MCSLogger.log(TAG, "interface to WLAudioManager is null!");
        }
    }

    /**
     * Returns the current audio output device.
     * @return the audio output device.
     */
    public EAudioOutputType getAudioPlaybackMode() {

        // Stays AOT_None when unbound, when the call throws, or when the service returns a null
        // wrapper.
        EAudioOutputType result =  EAudioOutputType.AOT_None;
        if (m_wlAudioManager != null) {
            try {

                EAudioOutputTypeWrapper res = m_wlAudioManager.getAudioPlaybackMode();
                if(res != null) {
                    result = res.getAudioOutputType();
                }
            }
            catch (RemoteException e) {
                MCSLogger.log(TAG, "getAudioPlaybackMode:" + e.getLocalizedMessage());
                MCSLogger.printStackTrace(TAG, e);
            }
        }
        else {
            MCSLogger.log(TAG, "interface to WLAudioManager is null!");
        }

        return result;
    }

    /**
     * Return the suggested preroll duration for this hardware configuration.
     * @return The suggested preroll duration
     */
    public int getPreroll() {

        // Used when unbound, when the service revision is below 1, or when a remote call throws.
        int result = 200;
        try {
            // getInterfaceRevision() is itself a remote call, so it sits inside the try block.
            if(m_wlAudioManager != null && m_wlAudioManager.getInterfaceRevision() >= 1)
            {
                result = m_wlAudioManager.getPreroll();
            }
        }
        catch( RemoteException ex )
        {
            MCSLogger.log( MCSLogger.eError, TAG, "getPreroll() RemoteException", ex );
        }

        return result;
    }

    /**
     * Returns muxOffset of the Audiomanager
     * @return int value of the muxOffset
     */
    public int getMuxOffset() {

        // Zero when unbound, when the revision is below 1, or when a remote call throws.
        int result = 0;
        try {
            if((m_wlAudioManager != null) && (m_wlAudioManager.getInterfaceRevision() >= 1 ) ){
                result = m_wlAudioManager.getMuxOffset();
            }
        }
        catch( RemoteException ex )
        {
            MCSLogger.log( MCSLogger.eError, TAG, "getMuxOffset() RemoteException", ex );
        }

        return result;
    }

    /**
     * Register an observer for the channel configuration data of an audio channel.
     * The observer will be called whenever a channel configuration was received over WebLink.
     * @param observer The observer to register.
     */
    public void registerChannelConfigObserver(final IChannelConfigObserver observer){
        try {
            if(observer != null && m_wlAudioManager != null && m_wlAudioManager.getInterfaceRevision() >= 2){
                // The caller's observer is wrapped in a Binder stub so the service can call it
                // across processes. The stub only forwards to the observer.
                com.solrelio.wlmediamanager.interfaces.IChannelConfigObserver observerCallback = new com.solrelio.wlmediamanager.interfaces.IChannelConfigObserver.Stub() {
                    @Override
                    public void onChannelConfigurationReceived(WLAudioChannelConfig channelConfig) throws RemoteException {
                        observer.onChannelConfigurationReceived(channelConfig);
                    }
                };
                // Entries are keyed by observer.toString(), and unregister looks them up the same
                // way. toString() must therefore be stable and distinct per observer. Registering
                // again with an equal string replaces the map entry and its registration.
                com.solrelio.wlmediamanager.interfaces.IChannelConfigObserver previousCallback = m_observersMap.put(observer.toString(), observerCallback);
                if (previousCallback != null) {
                    m_wlAudioManager.unregisterChannelConfigObserver(previousCallback);
                }
                m_wlAudioManager.registerChannelConfigObserver(observerCallback);
            }
        }
        catch( RemoteException ex )
        {
            MCSLogger.log( MCSLogger.eWarning, TAG, "registerChannelConfigObserver: Failed to register observer!", ex);
        }
    }

    /**
     * Unregister an observer for the channel configuration data of an audio channel.
     * @param observer The observer to unregister.
     */
    public void unregisterChannelConfigObserver(IChannelConfigObserver observer){
        try {
            if(observer != null && m_wlAudioManager != null && m_wlAudioManager.getInterfaceRevision() >= 2){
                com.solrelio.wlmediamanager.interfaces.IChannelConfigObserver observerCallback = m_observersMap.remove(observer.toString());
                // An observer never registered through this object has no entry, so nothing is
                // sent to the service.
                if(observerCallback != null) {
                    m_wlAudioManager.unregisterChannelConfigObserver(observerCallback);
                }
            }
        }
        catch( RemoteException ex )
        {
            MCSLogger.log( MCSLogger.eWarning, TAG, "unregisterChannelConfigObserver: Failed to unregister observer!", ex);
        }
    }

    /**
     * Starts an audio sink (audio playback)
     * @param channel Specifies logical audio channel (e.g. navi, phone, ...) to start.
     * @return True, if audio channel could be started, else false.
     */
    public boolean startAudioChannel(int channel) {
        try {
            // Channel calls need service revision 2 or higher. False covers unbound, older
            // revision, remote failure and a refusal by the service alike.
            if(m_wlAudioManager != null && m_wlAudioManager.getInterfaceRevision() >= 2){
                return m_wlAudioManager.startAudioChannel(channel);
            }
        } catch (RemoteException e) {
            MCSLogger.log( MCSLogger.eWarning, TAG, "startAudioChannel: Failed to start audio channel!");
        }
        return false;
    }

    /**
     * Stops an audio sink (audio playback)
     * @param channel Specifies logical audio channel to stop.
     * @return True, if audio channel could be stopped, else false.
     */
    public boolean stopAudioChannel(int channel){
        try {
            if(m_wlAudioManager != null && m_wlAudioManager.getInterfaceRevision() >= 2){
                return m_wlAudioManager.stopAudioChannel(channel);
            }
        } catch (RemoteException e) {
            MCSLogger.log( MCSLogger.eWarning, TAG, "stopAudioChannel: Failed to start audio channel!");
        }
        return false;
    }

    /**
     * Get the last received channel configuration data without the need to register an observer.
     */
    public WLAudioChannelConfig getChannelConfig() {
        try {
            if ((m_wlAudioManager != null) && (m_wlAudioManager.getInterfaceRevision() >= 2)) {
                return m_wlAudioManager.getChannelConfig();
            }
        } catch (RemoteException e) {
            MCSLogger.log(MCSLogger.ELogType.eWarning, TAG, "getChannelConfig: Failed to get config! Audio Manager not bound!");
        }
        // Returns a new default config rather than null, so callers never receive null from this
        // method.
        return new WLAudioChannelConfig();
    }

    /**
     * Indicates if the audio sink is started.
     * @param channel Specifies logical audio channel to check
     * @return True, if audio channel is started, else false.
     */
    public boolean isAudiChannelStarted(int channel){
        try {
            if(m_wlAudioManager != null && m_wlAudioManager.getInterfaceRevision() >= 2){
                return m_wlAudioManager.isAudiChannelStarted(channel);
            }
        } catch (RemoteException e) {
            MCSLogger.log( MCSLogger.eWarning, TAG, "startAudioChannel: Failed to start audio channel!");
        }
        return false;
    }
}
