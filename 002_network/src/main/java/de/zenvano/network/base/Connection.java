package de.zenvano.network.base;

import de.zenvano.network.message.Message;

/**
 * What a user holds of a client on the server.
 */
public interface Connection {

    int getId();

    String getUUID();

    /**
     * Sends on channel 0.
     */
    void send(Message message);

    void send(int channel, Message message);

    /**
     * Closes every channel of the client.
     */
    void closeConnection(boolean disconnect);
}
