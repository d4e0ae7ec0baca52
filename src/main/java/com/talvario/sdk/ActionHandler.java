package com.talvario.sdk;

/**
 * Handles one kind of remote command. RemoteActionDispatcher calls the handler registered under
 * the command's name.
 */
public interface ActionHandler {
    void handle(RemoteAction action);
}
