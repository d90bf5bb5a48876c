package com.solrelio.weblink.core.commandhandling;

/**
 * Receives the valid commands of the id it is registered for, on the thread that reads the
 * connection.
 */
public interface ICommandHandler {
    boolean handleCommand(Command command);
}
