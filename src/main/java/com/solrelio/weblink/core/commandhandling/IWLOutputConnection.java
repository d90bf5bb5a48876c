package com.solrelio.weblink.core.commandhandling;

/**
 * Sends commands to the head unit; false when the command could not be sent.
 */
public interface IWLOutputConnection {
    boolean sendCommand(Command command);
}
