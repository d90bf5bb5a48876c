package com.solrelio.wlcastservice;

import android.os.Messenger;

import com.solrelio.wlcastsdk.commandhandling.WLCastStatusCommand;

/**
 * Helper class that holds information about connected client. It contains the client's Messenger.
 * It also holds information about the last status command sent to the client and if it was processed.
 */
class WLCastClient
{
    // The Messenger instance for the client
    private Messenger m_messenger;

    // Indicates if client is connected
    private boolean m_isConnected;

    // The last status command sent to the client
    private WLCastStatusCommand m_lastStatusCommand;

    // Indicates if last command sent to client was processed
    private boolean m_isLastCommandConsumed;

    WLCastClient(Messenger messenger, boolean isConnected)
    {
        m_messenger = messenger;
        m_isConnected = isConnected;
    }

    WLCastClient(WLCastStatusCommand lastStatusCommand, boolean isLastCommandConsumed)
    {
        m_lastStatusCommand = lastStatusCommand;
        m_isLastCommandConsumed = isLastCommandConsumed;
    }

    Messenger getMessenger()
    {
        return m_messenger;
    }

    void setMessenger(Messenger messenger)
    {
        m_messenger = messenger;
    }

    boolean isConnected()
    {
        return m_isConnected;
    }

    void setConnected(boolean connected)
    {
        m_isConnected = connected;
    }

    WLCastStatusCommand getLastStatusCommand()
    {
        return m_lastStatusCommand;
    }

    void setLastStatusCommand(WLCastStatusCommand lastStatusCommand)
    {
        m_lastStatusCommand = lastStatusCommand;
    }

    boolean isLastCommandConsumed()
    {
        return m_isLastCommandConsumed;
    }

    void setLastCommandConsumed(boolean lastCommandConsumed)
    {
        m_isLastCommandConsumed = lastCommandConsumed;
    }
}
