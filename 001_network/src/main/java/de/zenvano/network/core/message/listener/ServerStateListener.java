/*
 * Callback contract for server-side connection events. Each method gets the AbstractServer and the
 * affected AbstractConnection, and covers connect, disconnect, timeout, reconnect, a move from an
 * old to a new ClientStates value, or the loss of one AbstractServerChannel of that connection.
 */
package de.zenvano.network.core.message.listener;

import de.zenvano.network.core.AbstractConnection;
import de.zenvano.network.core.AbstractServer;
import de.zenvano.network.server.core.AbstractServerChannel;

public interface ServerStateListener {

    void clientConnected(AbstractServer server, AbstractConnection connection);

    void clientDisconnected(AbstractServer server, AbstractConnection connection);

    void clientTimeout(AbstractServer server, AbstractConnection client);
    
    void clientChannelLosingConnection(AbstractServer server, AbstractConnection connection, AbstractServerChannel channel);
    
    void clientChangeState(AbstractServer server, AbstractConnection connection, AbstractConnection.ClientStates oldState, AbstractConnection.ClientStates newstate);
    
    void clientReconnected(AbstractServer server, AbstractConnection client);
}
