package de.zenvano.network.client.core;

/**
 *
 * Event Handler for Client Disconnect
 */
public class ClientDisconnectHandler {

    /**
     * Event callback for client.disconnect()
     */
    public void run() {
    }
}
