package de.zenvano.network.listener;

import de.zenvano.network.message.Message;

/**
 * Callback for received messages; S is the type identifying the sender.
 */
public interface MessageListener<S>
{
    /**
     * A message from the given source was received.
     */
    public void messageReceived(S source, Message m);
}
