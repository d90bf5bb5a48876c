package com.solrelio.wlcastservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.wlcastsdk.commandhandling.WLCastStatusCommand;

/**
 * Class that implements the functions for handling connecting and sending data
 * between the WlCastService and its client apps.
 *
 */
public final class WLCastServiceImpl
{
    private static final String TAG = "WLCastServiceImpl";
    private static final String NOTIFICATION_CHANNEL_ID_SERVICE = "com.solrelio.wlcastservice.WLCastService";
    private static final int NOTIFICATION_ID = 0x5C474353; /*NEVER CHANGE THIS VALUE*/

    private Context m_context = null;
    private WLCastServiceMessenger m_WLCastServiceMessenger = null;
    private static WLCastServiceImpl m_wlCastServiceImpl;

    public static WLCastServiceImpl getInstance()
    {
        return m_wlCastServiceImpl == null ? (m_wlCastServiceImpl = new WLCastServiceImpl()) : m_wlCastServiceImpl;
    }

    private WLCastServiceImpl()
    {
    }

    /**
     * Initialize WLCast service implementation
     * @param context context
     */
    public void init(Context context)
    {
        m_context = context;
        notifyStartForegroundService();
    }

    public void terminate()
    {
        stopForeground();
        m_context = null;
        m_WLCastServiceMessenger = null;
    }

    /**
     * Notifies the WlCastSDK that WlCast was started
     * so it can proceed with its own set-up.
     *
     * @param request Application package ids
     */
    public void sendCastStarted(String[] request)
    {
        if (m_WLCastServiceMessenger != null)
        {
            WLCastStatusCommand command = new WLCastStatusCommand();
            command.setCastStartedStatus(true);

            m_WLCastServiceMessenger.sendMessageToClient(WLCastServiceMessenger.MSG_STATUS_COMMAND, command, request);
        }
    }

    /**
     * Notifies the WlCastSDK that WlCast was terminated
     * so it can proceed with its own set-up.
     *
     * @param request Application package ids
     */
    public void sendCastTerminated(String[] request)
    {
        if (m_WLCastServiceMessenger != null)
        {
            WLCastStatusCommand command = new WLCastStatusCommand();
            command.setCastStartedStatus(false);

            m_WLCastServiceMessenger.sendMessageToClient(WLCastServiceMessenger.MSG_STATUS_COMMAND, command, request);
        }
    }

    /**
     * Notifies the WlCastSDK that WlCast was terminated by user
     * so it can proceed with its own set-up.
     */
    public void onWebLinkCastStopped()
    {
        if (m_WLCastServiceMessenger != null)
        {
            WLCastStatusCommand command = new WLCastStatusCommand();
            command.setCastStartedStatus(false);

            m_WLCastServiceMessenger.sendMessageToAllClients(WLCastServiceMessenger.MSG_STATUS_COMMAND, command);
        }
    }


    /**
     * Request the revision for given client apps
     * @param request Application package ids
     */
    public void sendGetVersionRequest(String[] request)
    {
        if (m_WLCastServiceMessenger != null)
        {
            m_WLCastServiceMessenger.sendGetVersionRequest(request);
        }
    }

    /**
     * Handler method for the received command classes from the client app
     * @param data Bundle data
     */
    void handleClientCommand(Bundle data)
    {
        if (data != null)
        {
            data.setClassLoader(getClass().getClassLoader());
            String appPackageId = data.getString("packageID");
            MCSLogger.log(TAG, "application package ID: " + appPackageId);
            String commandId = data.getString("id");
            if (commandId != null && !commandId.isEmpty())
            {
                switch (commandId) {
                    case "KEYBOARD":
                        MCSLogger.log(TAG, "WLKeyboardCommand received");
                        break;

                    case "AUDIO":
                        MCSLogger.log(TAG, "WLAudioCommand received");
                        break;

                    case "APP_STATE":
                        MCSLogger.log(TAG, "WLAppStateCommand received");
                        break;

                    default:
                        MCSLogger.log(MCSLogger.eWarning, TAG, "Command not recognized");
                        break;
                }
            }
        }
    }

    /**
     * Set the WLCastServiceMessenger instance to be used
     * by the current implementation
     *
     * @param serviceMessenger WLCastServiceMessenger instance to be set
     */
    void setWLCastServiceMessenger(WLCastServiceMessenger serviceMessenger)
    {
        m_WLCastServiceMessenger = serviceMessenger;
    }

    /**
     * Sends notification to start foreground service
     */
    private void notifyStartForegroundService() {
        MCSLogger.log(TAG, "notifyStartForeground");

        Bitmap bitmap = BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.ic_launcher);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID_SERVICE, m_context.getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_DEFAULT);

            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notificationManager =
                    (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            notification = new Notification.Builder(m_context, NOTIFICATION_CHANNEL_ID_SERVICE)
                    .setContentTitle(m_context.getString(R.string.app_name))
                    .setContentText(m_context.getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(bitmap)
                    .setOnlyAlertOnce(true) // so when data is updated don't make sound and alert in android 8.0+
                    .setGroup("WLServices")
                    .build();
        } else {
            notification = new Notification.Builder(m_context)
                    .setContentTitle(m_context.getString(R.string.app_name))
                    .setContentText(m_context.getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(bitmap)
                    .setGroup("WLServices")
                    .setOnlyAlertOnce(true) // so when data is updated don't make sound and alert in android 8.0.
                    .build();
        }

        ((Service) m_context).startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Stops the service to run in the foreground
     */
    private void stopForeground()
    {
        final boolean removeNotification = true;
        MCSLogger.log(TAG, "stopForeground");

        ((Service) m_context).stopForeground(removeNotification);
    }
}
