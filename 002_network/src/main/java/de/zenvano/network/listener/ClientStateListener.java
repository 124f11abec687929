package de.zenvano.network.listener;

import de.zenvano.network.Client;

/**
 * Callbacks for the connection state of a client.
 */
public interface ClientStateListener
{
    public void onClientConnect(Client client);
    
    public void onClientDisconnect(Client client);
    
    /**
     * The server closed the connection and gave this reason.
     */
    public void onClientKick(Client client, String reason);
    
    public void onClientLosingConnection(Client client, int channel);
    
    public void onClientTimeout(Client client);
    
    public void onClientConnectError(Client client);
    
    public void onClientError(Client client, Exception e);
}
