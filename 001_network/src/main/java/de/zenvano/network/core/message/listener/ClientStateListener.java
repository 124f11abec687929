/*
 * Callback contract for client-side events: an AbstractClient connecting, disconnecting, being
 * kicked with a reason, losing its connection on a given port, timing out, reconnecting, failing,
 * or moving between ClientStates values.
 */
package de.zenvano.network.core.message.listener;

import de.zenvano.network.core.AbstractClient;

public interface ClientStateListener {
    
    void onClientConnect(AbstractClient client);
    
    void onClientDisconnect(AbstractClient client);

    void onClientKick(AbstractClient client, String reason);

    void onClientLosingConnection(AbstractClient client, int port);

    void onClientTimeout(AbstractClient client);
    
    void onClientReconnected(AbstractClient client);
    
    void onClientConnectError(AbstractClient client);
    
    void onClientError(AbstractClient client, Exception e);
    
    void onClientChangeState(AbstractClient client, AbstractClient.ClientStates oldState, AbstractClient.ClientStates newState);
}
