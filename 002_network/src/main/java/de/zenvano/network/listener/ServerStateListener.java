package de.zenvano.network.listener;

import de.zenvano.network.Server;
import de.zenvano.network.base.Connection;

/**
 * Callbacks for the connections of a server.
 */
public interface ServerStateListener
{
    /**
     * A client registered on channel 0 and is opening its other channels.
     */
    public void connectionPending(Server server, Connection connection);
    
    /**
     * Every channel of the client is open; the connection can send and receive.
     */
    public void connectionAdded(Server server, Connection connection);
    
    /**
     * The last endpoint of the connection closed.
     */
    public void connectionRemoved(Server server, Connection connection);
}
