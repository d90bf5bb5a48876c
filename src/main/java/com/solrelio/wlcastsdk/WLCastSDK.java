package com.solrelio.wlcastsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.solrelio.wlcastsdk.commandhandling.WLAppStateCommand;
import com.solrelio.wlcastsdk.commandhandling.WLAudioCommand;
import com.solrelio.wlcastsdk.commandhandling.WLCastStatusCommand;
import com.solrelio.wlcastsdk.commandhandling.WLKeyboardCommand;

import java.net.BindException;

/**
 * Process-wide singleton that binds to the WLCast service through a Messenger. It records the last
 * keyboard, audio and app state so they can be sent again on every connect.
 */
@SuppressWarnings({"WeakerAccess"})
public final class WLCastSDK {

    static private WLCastSDK m_instance;

    private Context m_appContext = null;
    private Messenger m_serviceMessenger = null;
    // Static because the static IncomingHandler and notifyCastStateChanged read it without an
    // instance.
    static private IWLCastNotification m_notificationListener = null;
    private String m_launchToken = "";

    // Each of these stays null until its first send; null means there is nothing to replay in
    // sendLastCommandStates.
    private Boolean m_keyboardShown = null;
    private Boolean m_audioStarted = null;
    private WLAudioCommand.WLAudioTypes m_audioCurrentType = null;
    private WLAppStateCommand.WLAppStates m_appCurrentState = null;

    // Static because the static notifyCastStateChanged writes it.
    static private boolean m_castStarted = false;
    private boolean m_connectionActive = false;

    private static final String TAG = "WLCastSDK";
    final private String WLCAST_SERVICE_CLASS_NAME = "com.solrelio.wlcastservice.WLCastService";
    final private String WLCAST_SERVICE_PACKAGE_NAME = "com.solrelio.wlhostappjvc";

    public static WLCastSDK getInstance() {
        if (m_instance == null)
            m_instance = new WLCastSDK();
        return m_instance;
    }

    private WLCastSDK() {
    }

    /**
     * Starts the initialization of the WLCastSDK. This method will bind to the WLCastService.
     * @param applicationContext valid android application context
     * @param token security token used to launch application; if null, the saved token is used
     */
    public void init(Context applicationContext, String token) throws BindException,IllegalArgumentException {

        if (applicationContext == null) {
            throw new IllegalArgumentException("Application Context is null");
        }

        // A null token loads the saved one, which is "" if none was saved. A non-null token is
        // saved, so restartBinding, which passes null, reuses it.
        if(token == null){
            m_launchToken = WLCastUtils.getToken(applicationContext);
        }else{
            WLCastUtils.saveToken(token, applicationContext);
            m_launchToken = token;
        }

        Log.i(TAG, "Initialization of WLCastSDK");
        m_appContext = applicationContext;

        if(!bindWLCastService()) {
            throw new BindException("Fail to bind to WLCastService");
        }
    }

    /**
     * Uninitialize WLCastSDK and unbind from the WLCastService.
     */
    public void terminate(){

        Log.i(TAG, "Terminate WLCastSDK");

        // A null context means init never ran or terminate already ran. Clearing it makes later
        // sends return false.
        if (m_appContext != null) {
            m_appContext.unbindService(serviceConnection);
            m_appContext = null;
            m_serviceMessenger = null;
        } else {
            Log.i(TAG, "Fail to terminate. Application context is null");
        }
    }

    /**
     * Send to WLCast that the keyboard is shown at the company application.
     * This method won't bind to WLcast Service when calling the first time.
     * @return true if the command was sent successfully, false if an issue occurs.
     */
    public boolean sendKeyboardShow(){
        // The state is recorded before sending, so it is replayed on the next connect even if this
        // send fails.
        m_keyboardShown = true;

        WLKeyboardCommand command = new WLKeyboardCommand();
        command.setKeyboardShown(true);

        return sendCommandMessage(WLKeyboardCommand.ID, command);
    }

    /**
     * Send to WLCast that the keyboard is not shown at the company application anymore.
     * This method won't bind to WLcast Service when calling the first time.
     * @return true if the command was sent successfully, false if an issue occurs.
     */
    public boolean sendKeyboardHide(){
        m_keyboardShown = false;

        WLKeyboardCommand command = new WLKeyboardCommand();
        command.setKeyboardShown(false);

        return sendCommandMessage(WLKeyboardCommand.ID, command);
    }

    /**
     * Send to WLCast that the application started to use audio
     * This method won't bind to WLcast Service when calling the first time.
     * @return true if the command was sent successfully, false if an issue occurs.
     */
    public boolean sendAudioStarted(WLAudioCommand.WLAudioTypes type){
        // Both values are recorded for replay; the audio start is replayed only when a type is
        // present.
        m_audioStarted = true;
        m_audioCurrentType = type;

        WLAudioCommand command = new WLAudioCommand();
        command.setStartedStatus(true);
        command.setAudioType(type);

        return sendCommandMessage(WLAudioCommand.ID, command);
    }

    /**
     * Send to WLCast that the application stopped to use audio
     * This method won't bind to WLcast Service when calling the first time.
     * @return true if the command was sent successfully, false if an issue occurs.
     */
    public boolean sendAudioStop(){
        // The last audio type is kept. A stop sent before any start has no type, so
        // sendLastCommandStates never replays it.
        m_audioStarted = false;

        WLAudioCommand command = new WLAudioCommand();
        command.setStartedStatus(false);

        return sendCommandMessage(WLAudioCommand.ID, command);
    }

    /**
     * Send to WLCast if application is in foreground or background state
     * This method won't bind to WLcast Service when calling the first time.
     * @return true if the command was sent successfully, false if an issue occurs.
     */
    public boolean sendAppState(WLAppStateCommand.WLAppStates state){

        m_appCurrentState = state;

        WLAppStateCommand command = new WLAppStateCommand();
        command.setAppState(state);

        return sendCommandMessage(WLAppStateCommand.ID, command);
    }

    /**
     * Register WLcast SDK notifications
     * This will allow you to handle events like service connection changes, connection failures
     * and cast start or stop.
     */
    public void registerNotificationListener(IWLCastNotification notify){
        // Only one listener is held; a new registration replaces the old one. It is static, so it
        // outlives terminate.
        m_notificationListener = notify;
    }

    /**
     * Deliver if the cast start was already signaled to the host
     * @return true if the cast was already signaled, false otherwise.
     */
    public boolean isCastActive(){
        // Holds the last status reported by the service; a disconnect or terminate does not reset
        // it.
        return m_castStarted;
    }

    /**
     * Gets the connection status of the WLCast Service.
     * @return true if the WLCast Service is connected, false otherwise.
     */
    public boolean getConnectionActive(){
        // Set true in onServiceConnected and false on disconnect or null binding; terminate leaves
        // it unchanged.
        return  m_connectionActive;
    }

    /**
     * This method binds to the WLCast service
     * @return true if binding process was started, false if an error occurs.
     */
    private boolean bindWLCastService() {

        // Explicit component intent; the launch token and this app's package name go to the
        // service as extras.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(WLCAST_SERVICE_PACKAGE_NAME, WLCAST_SERVICE_CLASS_NAME) );
        intent.setAction(WLCastUtils.WLCAST_SDK_MESSENGER_ACTION);
        intent.putExtra(WLCastUtils.LAUNCH_TOKEN_KEY, m_launchToken);
        intent.putExtra(WLCastUtils.PACKAGE_NAME_KEY, m_appContext.getPackageName());

        // Flags 0 (no BIND_AUTO_CREATE): this bind does not create the service, and
        // onServiceConnected fires only once it runs.
        if( m_appContext.bindService(intent, serviceConnection, 0) ){
            Log.i(TAG, "Bind WLCastService successfully!");
            return true;
        }else{
            Log.w(TAG, "Fail to bind WLCastService!");
            return false;
        }
    }


    /**
     * This method sends a Parcelable object to the WLCast service. The sendCommandMessage
     * wraps the Parcelable object into a bundle which is send to the service.
     * @param commandID the ID of the object.
     * @param parcelable Parcelable object which should be send to the WLCast Service.
     * @return true if the message sending was successful, false if an error occurs.
     */
    private boolean sendCommandMessage(String commandID, Parcelable parcelable){

        if(m_appContext != null) {
            Bundle b = new Bundle();
            b.putString(WLCastUtils.APPLICATION_PACKAGE_ID_KEY, m_appContext.getPackageName());
            b.putString(WLCastUtils.CLIENT_COMMAND_ID_KEY,commandID);
            // The command is stored under its own ID, and that ID is also stored under
            // CLIENT_COMMAND_ID_KEY so the receiver knows which key to read. IncomingHandler reads
            // the same layout.
            b.putParcelable(commandID, parcelable);
            return sendMessage(WLCastUtils.MSG_ID_RECEIVE_COMMAND, b);
        }else{
            Log.w(TAG, "WLCastSDK not initialized. Application Context is null.");
            return false;
        }
    }

    // Answers the service's MSG_ID_GET_VERSION with this SDK's Version.VERSION.
    private boolean sendVersion(){
        if (m_appContext == null) {
            return false;
        }
        Bundle b = new Bundle();
        b.putString(WLCastUtils.APPLICATION_PACKAGE_ID_KEY, m_appContext.getPackageName());
        b.putString(WLCastUtils.VERSION_KEY, Version.VERSION);
        return sendMessage(WLCastUtils.MSG_ID_GET_VERSION, b);
    }

    /**
     * This method sends a shared bundle object to the WLCast service.
     * @param what message type corresponding to MSG_ID_xyz from WLCastUtils.
     * @param b message which has to be send.
     * @return true if the message sending was successful, false if an error occurs.
     */
    private boolean sendMessage(int what, Bundle b){

        boolean msgSuccess = false;

        // The messenger is null between init and onServiceConnected and after terminate, so sends
        // return false then.
        if(m_serviceMessenger != null) {

            // arg1 and arg2 are unused; the whole payload is in the data bundle.
            Message msg = Message.obtain(null, what, 0, 0);
            msg.setData(b);

            try {
                m_serviceMessenger.send(msg);
                msgSuccess = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        return msgSuccess;
    }

    // Static, so it reaches the SDK only through getInstance. The no-argument Handler runs on the
    // looper of the thread that first called getInstance.
    private static class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            // The SDK class loader is needed to unparcel WLCastStatusCommand from the bundle.
            msg.getData().setClassLoader(getClass().getClassLoader());

            if (msg.what == WLCastUtils.MSG_ID_SEND_TO_CLIENT) {

                Log.i(TAG, "Message from service received");

                // Commands with any other ID are ignored.
                if(WLCastStatusCommand.ID.equals(msg.getData().getString(WLCastUtils.CLIENT_COMMAND_ID_KEY))) {
                    Log.i(TAG, "Cast status received");

                    Parcelable parcel = msg.getData().getParcelable(WLCastStatusCommand.ID);
                    if(parcel != null){
                        WLCastStatusCommand resultCastStatus = (WLCastStatusCommand)parcel;
                        notifyCastStateChanged(resultCastStatus.isCastStarted());
                    }
                }
            } else if(msg.what == WLCastUtils.MSG_ID_GET_VERSION) {
                WLCastSDK.getInstance().sendVersion();
                Log.i(TAG, "Request revision");
            }

            super.handleMessage(msg);
        }
    }

    // Handed to the service as replyTo, so service messages reach IncomingHandler.
    private final Messenger m_clientMessenger = new Messenger(new IncomingHandler());

    private static void notifyCastStateChanged(boolean started){

        // Updated even with no listener, so isCastActive stays current.
        m_castStarted = started;

        if(m_notificationListener != null) {
            if (started) {
                m_notificationListener.onCastStart();
            } else {
                m_notificationListener.onCastStop();
            }
        }
    }

    /**
     * The service connection class handles the connection to the WLCast service.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            m_connectionActive = true;
            // The messenger must be set before sendClientMessenger and the replay, since both send
            // through it.
            m_serviceMessenger = new Messenger(service);
            sendClientMessenger();

            if (m_notificationListener != null) {
                m_notificationListener.onCastServiceConnected();
            }

            // Replay runs after the listener callback, so state the listener sets there is sent
            // again with the rest.
            sendLastCommandStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected");
            m_connectionActive = false;
            // Rebinds before the listener hears of the disconnect.
            restartBinding();

            if (m_notificationListener != null) {
                m_notificationListener.onCastServiceDisconnected();
            }
        }

        @Override
        public void onNullBinding(ComponentName name) {
            // The service returned no binder. Unlike a disconnect, no rebind is attempted.
            Log.i(TAG, "onNullBinding");
            m_connectionActive = false;
            if (m_notificationListener != null) {
                m_notificationListener.onConnectionFail();
            }
        }
    };

    /**
     * Send clientMessenger to WLCastService for return messages.
     */
    private void sendClientMessenger(){
        // replyTo lets the service answer with MSG_ID_SEND_TO_CLIENT and MSG_ID_GET_VERSION.
        Message msg = Message.obtain(null,WLCastUtils.MSG_ID_REGISTER_CLIENT);
        msg.replyTo = m_clientMessenger;

        Bundle b = new Bundle();
        b.putString(WLCastUtils.APPLICATION_PACKAGE_ID_KEY, m_appContext.getPackageName());
        msg.setData(b);

        try {
            m_serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(WLCastSDK.TAG, "Failed to send client messenger");
        }
    }

    // Order is keyboard, audio, then app state. Each send records the same value again.
    private void sendLastCommandStates(){

        if(m_keyboardShown != null) {
            if (m_keyboardShown)
                sendKeyboardShow();
            else
                sendKeyboardHide();
        }

        if(m_audioStarted != null && m_audioCurrentType != null) {
            if (m_audioStarted)
                sendAudioStarted(m_audioCurrentType);
            else
                sendAudioStop();
        }

        if(m_appCurrentState != null) {
            sendAppState(m_appCurrentState);
        }
    }

    /**
     * Unbinds and binds again to the WLCast service after the connection was lost.
     */
    private void restartBinding(){
        try {
            // Unbind first because init binds again with the same ServiceConnection. Any failure
            // is only logged and there is no further retry.
            m_appContext.unbindService(serviceConnection);
            m_serviceMessenger = null;
            init(m_appContext, null);

        } catch (Exception e) {
            Log.e(WLCastSDK.TAG, "Fail to restart binding process");
        }
    }
}
