package com.solrelio.weblink.core.commandhandling;

/**
 * Receives the valid commands of the id it is registered for. Called on the connection's read
 * thread.
 */
public interface ICommandHandler {
    boolean handleCommand(Command command);
}
