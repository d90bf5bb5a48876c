package com.solrelio.weblink.core;

import com.solrelio.weblink.core.commandhandling.ICommandHandler;
import com.solrelio.weblink.core.commandhandling.IWLOutputConnection;

/**
 * The link to one connected head unit: commands are sent with sendCommand, and each valid command
 * received goes to the handler registered for its id (one handler per id, the last one wins).
 */
public interface IWebLinkConnection extends IWLOutputConnection {
    void registerHandler(short commandID, ICommandHandler handler);
}
