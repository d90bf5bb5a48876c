package com.solrelio.wlcastservice;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.text.TextUtils;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.wlcastsdk.commandhandling.WLCastStatusCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Messenger class that is responsible for sending and receiving messages from
 * the clients(WLCast Apps) that are bound to this service.
 *
 */
class WLCastServiceMessenger
{
    private static final String TAG = "WLCastServiceMessenger";

    /**
     * Client map containing client package id(NOT NULL) as Key
     * and WLCastClient(NOT NULL) as Value
     */
    private final Map<String, WLCastClient> m_connectedClients = new HashMap<>();

    //The incoming message handler responsible for client messages
    private final WLCastIncomingMessageHandler m_incomingHandler;

    /**
     * Constructor for WLCastServiceMessenger.
     *
     * @param castServiceImpl An instance of WLCastServiceImpl.
     */
    WLCastServiceMessenger(WLCastServiceImpl castServiceImpl)
    {
        m_incomingHandler = new WLCastIncomingMessageHandler(this, castServiceImpl);
    }

    // ===========================================================================
    // HELPER METHODS
    // ===========================================================================

    /**
     * Register a client by storing the client Messenger of a received message.
     *
     * @param msg The received message.
     */
    void registerClient(Message msg) {
        //Get app package ID to be used as map key
        String packageID = msg.getData().getString("packageID");


        if (!isPackageIDValid(packageID))
        {
            MCSLogger.log(MCSLogger.eError, TAG, "Failed to register client messenger due to invalid package id: " + packageID);
            return;
        }

        synchronized (m_connectedClients)
        {
            //Check if there is such client messenger exists
            WLCastClient client = m_connectedClients.get(packageID);
            if (client == null) //If it doesn't exist, create corresponding instance
            {
                m_connectedClients.put(packageID, new WLCastClient(msg.replyTo, true));
            }
            else //Update client existing instance is updated to avoid loosing data
            {
                client.setMessenger(msg.replyTo);
                client.setConnected(true);
            }
        }

        //Check if any commands were queued for the newly connected client
        //and send them
        sendQueuedCommands(packageID);
    }

    /**
     * Unregister a client by marking its entry as disconnected.
     *
     * @param packageID The packageID that will be unregistered.
     */
    void unregisterClient(String packageID) {
        if (!isPackageIDValid(packageID))
        {
            MCSLogger.log(MCSLogger.eError, TAG, "Failed to unregister client due to invalid package id: " + packageID);
            return;
        }

        synchronized (m_connectedClients)
        {
            WLCastClient client = m_connectedClients.get(packageID);
            if (client != null)
            {
                client.setConnected(false);
            }
            else
            {
                MCSLogger.log(MCSLogger.eWarning, TAG, "Failed unregister client with package id: " + packageID +
                        ". Client was previously not registered.");
            }
        }
    }

    /**
     * Sends a command to the given clients
     *
     * @param commandID The id of the command that is going to be sent.
     * @param commandData The command that is going to be sent.
     * @param packageIDs Package IDs of the clients App IDs
     */
    void sendMessageToClient(String commandID, Parcelable commandData, String[] packageIDs) {

        if (!isCommandIDValid(commandID) || !isCommandValid(commandData) || !isPackageIDsArrayValid(packageIDs))
        {
            MCSLogger.log(MCSLogger.eError, TAG, "Failed to send message to client.");
            return;
        }

        List<String> missingClientMessengersIDs = new ArrayList<>();
        synchronized (m_connectedClients)
        {
            if(m_connectedClients.isEmpty())
            {
                MCSLogger.log(MCSLogger.eInfo, TAG, "Failed to send message to client. No registered clients.");
                //Add to queue
                addCommandToQueue(commandID, commandData, packageIDs, false);
                return;
            }

            Message msg = createReplyMessage(commandID, commandData);

            for (String packageID : packageIDs)
            {
                WLCastClient client = m_connectedClients.get(packageID);
                if (client != null && client.getMessenger() != null && client.isConnected())
                {
                    try
                    {
                        client.getMessenger().send(msg);
                    }
                    catch (Exception e)
                    {
                        MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Failed to send message to client with package id: " + packageID, e);
                    }
                }
                else
                {
                    MCSLogger.log(MCSLogger.eWarning, TAG, "Missing Client Messenger for package id: " + packageID);
                    missingClientMessengersIDs.add(packageID);
                }
            }
        }

        //If any of the expected client messenger objects were missing
        //add the commands to the queue
        if (!missingClientMessengersIDs.isEmpty())
        {
            addCommandToQueue(commandID, commandData, missingClientMessengersIDs.toArray(new String[missingClientMessengersIDs.size()]), false);
        }
    }

    /**
     * Sends a command to all registered clients
     *
     * @param commandID The id of the command that is going to be sent.
     * @param commandData The command that is going to be sent.
     */
    void sendMessageToAllClients(String commandID, Parcelable commandData) {
        if (!isCommandIDValid(commandID) || !isCommandValid(commandData))
        {
            MCSLogger.log(MCSLogger.eError, TAG, "Failed to send message to clients.");
            return;
        }

        List<String> missingClientMessengersIDs = new ArrayList<>();
        synchronized (m_connectedClients)
        {
            if(m_connectedClients.isEmpty())
            {
                MCSLogger.log(MCSLogger.eInfo, TAG, "Failed to send message to clients. No registered clients.");
                addCommandToQueue(commandID, commandData, null, true);
                return;
            }

            Message msg = createReplyMessage(commandID, commandData);

            for (Map.Entry<String, WLCastClient> entry : m_connectedClients.entrySet())
            {
                Messenger messenger = entry.getValue().getMessenger();
                if (messenger == null || !entry.getValue().isConnected())
                {
                    MCSLogger.log(MCSLogger.eWarning, TAG, "Missing Client Messenger for package id: " + entry.getKey());
                    missingClientMessengersIDs.add(entry.getKey());
                    continue;
                }

                try
                {
                    messenger.send(msg);
                }
                catch (Exception e)
                {
                    MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Failed to send message to client", e);
                }

            }
        }

        //If any of the expected client messenger objects were missing
        //add the commands to the queue
        if (!missingClientMessengersIDs.isEmpty())
        {
            addCommandToQueue(commandID, commandData, missingClientMessengersIDs.toArray(new String[missingClientMessengersIDs.size()]), false);
        }
    }

    /**
     * Sends a request to get the version of the client apps.
     *
     * @param request Application package IDs
     */
    void sendGetVersionRequest(String[] request)
    {
        if (!isPackageIDsArrayValid(request))
        {
            MCSLogger.log(MCSLogger.eError, TAG, "Failed to request revision!");
            return;
        }

        synchronized (m_connectedClients)
        {
            if (!m_connectedClients.isEmpty())
            {
                Message msg = Message.obtain(null, WLCastServiceMessenger.MSG_GET_VERSION, 0, 0);
                for (String packageID : request)
                {
                    WLCastClient client = m_connectedClients.get(packageID);
                    if (client != null && client.getMessenger() != null)
                    {
                        try
                        {
                            client.getMessenger().send(msg);
                        }
                        catch (Exception e)
                        {
                            MCSLogger.log(MCSLogger.ELogType.eWarning, TAG, "Failed to request revision for package id: " + packageID);
                        }
                    }
                    else
                    {
                        MCSLogger.log(MCSLogger.eWarning, TAG, "Missing Client Messenger for package id: " + packageID);
                    }
                }
            }
            else
            {
                MCSLogger.log(MCSLogger.eWarning, TAG, "Failed to get revision! Empty client Messenger Map.");
            }
        }
    }

    /**
     * Adds a command that failed to be sent to a client to an pending queue.
     * The command will be sent to the client once its messenger object is successfully
     * created and registered.
     *
     * @param commandId The command id.
     * @param commandData The command.
     * @param requests The package ids of the clients that are pending messenger registration.
     * @param sendToAll <strong>TRUE</strong> If the command should be sent to all the pending queue entries.<br/>
     *                  <strong>FALSE</strong> If the command should be sent to certain designated clients from the queue.
     */
    private void addCommandToQueue(String commandId, Parcelable commandData, String[] requests, boolean sendToAll)
    {
        if(MSG_STATUS_COMMAND.equals(commandId) && commandData instanceof WLCastStatusCommand)
        {
            WLCastStatusCommand statusCommand;
            try
            {
                statusCommand = (WLCastStatusCommand) commandData;
            }
            catch (ClassCastException e)
            {
                MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Failed to cast to WLCastStatusCommand.", e);
                return;
            }

            synchronized (m_connectedClients)
            {
                if (!sendToAll || requests != null)
                {
                    if (isPackageIDsArrayValid(requests))
                    {
                        for (String packageID : requests) {
                            //Check if there is client with such package id key
                            WLCastClient client = m_connectedClients.get(packageID);
                            if (client == null) //If not add new entry
                            {
                                m_connectedClients.put(packageID, new WLCastClient(statusCommand, false));
                            }
                            else //If yes update it
                            {
                                client.setLastStatusCommand(statusCommand);
                                client.setLastCommandConsumed(false);
                            }

                            MCSLogger.log(MCSLogger.eInfo, TAG, "Queued Command was added for client with package id: " + packageID);
                        }
                    }
                }
                else
                {
                    for (Map.Entry<String, WLCastClient> entry : m_connectedClients.entrySet()) {
                        entry.getValue().setLastStatusCommand(statusCommand);
                        entry.getValue().setLastCommandConsumed(false);
                    }

                    MCSLogger.log(MCSLogger.eInfo, TAG, "Queued Command was added to all connected clients.");
                }
            }
        }
        else
        {
            MCSLogger.log(MCSLogger.ELogType.eWarning, TAG, "Trying to queue a command other than a WLCastStatusCommand.");
        }
    }


    /**
     * Sends the commands for the designated client app.
     *
     * @param clientPackageID The package id of the app that should receive the command.
     */
    private void sendQueuedCommands(String clientPackageID)
    {
        synchronized (m_connectedClients)
        {
            WLCastClient client = m_connectedClients.get(clientPackageID);
            if(client != null && client.getMessenger() != null)
            {
                WLCastStatusCommand lastCommand = client.getLastStatusCommand();
                if (isCommandValid(lastCommand) && !client.isLastCommandConsumed()) {
                    Message msg = createReplyMessage(MSG_STATUS_COMMAND, lastCommand);
                    try
                    {
                        // Get the Messenger from the WLCastClient instance of the client
                        client.getMessenger().send(msg);
                        client.setLastCommandConsumed(true);

                        MCSLogger.log(MCSLogger.eInfo, TAG, "Queued Command was sent to client with package id: " + clientPackageID);
                    }
                    catch (Exception e)
                    {
                        MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Failed to send message to client with package id: " + clientPackageID);
                    }
                }
            }
            else
            {
                MCSLogger.log(MCSLogger.eWarning, TAG, "Missing Client Messenger for package id: " + clientPackageID);
            }
        }
    }

    /**
     * Method for creating a reply message to send to the service client.
     *
     * @param commandID The id of the command, which is sent with the reply.
     * @param data The processed data.
     *
     * @return The message for replying to the client.
     */
    private Message createReplyMessage(String commandID, Parcelable data) {
        Message msg = Message.obtain(null, MSG_SEND_DATA_TO_CLIENT, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("id", commandID);
        bundle.putParcelable(commandID, data);
        msg.setData(bundle);

        return msg;
    }

    /**
     * Validates the Package ID received from the client by checking if
     * it is NULL or empty.
     *
     * @param packageID The package id of the client to be validated.
     *
     * @return <strong>TRUE</strong> If the parameter is valid.<br/>
     * <strong>FALSE</strong> If the parameter is NULL or empty.<br/>
     */
    private boolean isPackageIDValid(String packageID)
    {
        //Validate package ID parameter
        if (TextUtils.isEmpty(packageID))
        {
            MCSLogger.log(MCSLogger.eError, TAG, "Invalid package id: " + packageID);
            return false;
        }

        return true;
    }

    /**
     * Validates the Command ID by checking if it is NULL or empty.
     *
     * @param commandID The ID of the command to be validated.
     *
     * @return <strong>TRUE</strong> If the command ID is valid and not empty.<br/>
     * <strong>FALSE</strong> If the command ID is NULL or empty.
     */
    private boolean isCommandIDValid(String commandID)
    {
        if (TextUtils.isEmpty(commandID))
        {
            MCSLogger.log(MCSLogger.eError, TAG, "Invalid command id: " + commandID);
            return false;
        }

        return true;
    }

    /**
     * Validates the command parameter by checking if it is NULL.
     *
     * @param commandData The command to be validated.
     *
     * @return <strong>TRUE</strong> If the command object is valid.<br/>
     * <strong>FALSE</strong> If the command object is NULL.
     */
    private boolean isCommandValid(Parcelable commandData)
    {
        if (commandData == null)
        {
            MCSLogger.log(MCSLogger.eError, TAG, "Invalid command: " + commandData);
            return false;
        }

        return true;
    }

    /**
     * Validates an array of package IDs by checking if it is NULL or empty.
     *
     * @param packageIDs The array containing the package ids of clients to be validated.
     *
     * @return <strong>TRUE</strong> If the package IDs array is valid and not empty.<br/>
     * <strong>FALSE</strong> If the package IDs array is NULL or empty.
     */
    private boolean isPackageIDsArrayValid(String[] packageIDs)
    {
        if (packageIDs == null || packageIDs.length == 0)
        {
            MCSLogger.log(MCSLogger.eError, TAG, "Invalid package ids array: " + Arrays.toString(packageIDs));
            return false;
        }

        return true;
    }

    // ===========================================================================
    // GETTER-SETTER METHODS
    // ===========================================================================

    WLCastIncomingMessageHandler getIncomingHandler()
    {
        return m_incomingHandler;
    }


    // ===========================================================================
    // SERVICE MESSENGER MESSAGE IDs
    // ===========================================================================

    /**
     * The Command that is used when registering the client
     *
     * @see #m_incomingHandler
     */
    static final int MSG_REGISTER_CLIENT = 1;

    /**
     * The Command that is used when sending data from the client
     *
     * @see #m_incomingHandler
     */
    static final int MSG_SEND_DATA_TO_SERVICE = 2;

    /**
     * The Command that is used when sending data to the client
     *
     * @see #createReplyMessage
     */
    static final int MSG_SEND_DATA_TO_CLIENT = 3;

    /**
     * The Command that is used when requesting a client version
     * and when the client sends its version back
     *
     * @see #sendGetVersionRequest
     * @see #m_incomingHandler
     */
    static final int MSG_GET_VERSION = 4;

    /**
     * The Message ID of the command that is used to trigger
     * client status commands
     */
    static final String MSG_STATUS_COMMAND = "CAST_STATUS";

}
