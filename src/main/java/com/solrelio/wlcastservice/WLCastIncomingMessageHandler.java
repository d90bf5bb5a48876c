package com.solrelio.wlcastservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solrelio.mcs.logger.MCSLogger;

/**
 * Handler for incoming messages from any client that is bound to the service.
 *
 */
class WLCastIncomingMessageHandler extends Handler
{
    private final WLCastServiceMessenger m_serviceMessenger;
    private final WLCastServiceImpl m_castService;

    /**
     * Constructor for the incoming handler of client messages.
     *
     * @param serviceMessenger An instance of WLCastServiceMessenger.
     * @param castService An instance of WLCastServiceImpl.
     */
    WLCastIncomingMessageHandler(WLCastServiceMessenger serviceMessenger, WLCastServiceImpl castService)
    {
        m_serviceMessenger = serviceMessenger;
        m_castService = castService;
    }

    /**
     * When a message is sent from an external module
     * to the service messenger, the WLCastIncomingMessageHandler
     * will process the message and take appropriated action
     *
     * @param msg Message
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case WLCastServiceMessenger.MSG_REGISTER_CLIENT:
                m_serviceMessenger.registerClient(msg);
                break;
            case WLCastServiceMessenger.MSG_SEND_DATA_TO_SERVICE:
                m_castService.handleClientCommand(msg.getData());
                break;
            // The client answers a version request with the same message id
            case WLCastServiceMessenger.MSG_GET_VERSION:
                Bundle bundle = msg.getData();
                String version = bundle.getString("version");
                MCSLogger.log(getClass().getSimpleName(), "Version received: " + version);
                break;

            default:
                super.handleMessage(msg);
        }
    }
}
