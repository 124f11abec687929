package de.zenvano.network.core.message.listener;

import de.zenvano.network.core.codec.Message;

/**
 * Interface for all classes which want to receive messages.
 * Client or server.
 * 
 * @see de.zenvano.network.core.AbstractClient
 * @see de.zenvano.network.core.AbstractConnection
 */
public interface MessageListener<T> {

    /**
     * The server channels pass the AbstractConnection that the message arrived on as the sender.
     */
    public void messageReceived(T sender, Message msg);
}
