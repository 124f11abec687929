package de.zenvano.network;

import de.zenvano.network.listener.ClientStateListener;
import de.zenvano.network.listener.MessageListener;
import de.zenvano.network.message.Message;

import java.net.InetAddress;

/**
 * A client that connects to a Server over channel 0 (TCP) and the channels the server names.
 */
public interface Client {

    boolean connectToServer(InetAddress address, int port);

    void disconnect(boolean force);

    void reset();

    void addClientStateListener(ClientStateListener listener);

    void addMessageListener(MessageListener listener, Class<? extends Message> message);

    void connectorTimeout();

    void send(Message m);

    void send(int channel, Message m);

    InetAddress getAddress();

    boolean isConnected();

    int getId();
}
