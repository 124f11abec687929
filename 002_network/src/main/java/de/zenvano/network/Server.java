package de.zenvano.network;

import de.zenvano.network.base.Connection;
import de.zenvano.network.base.HostedConnection;
import de.zenvano.network.listener.MessageListener;
import de.zenvano.network.listener.ServerStateListener;
import de.zenvano.network.message.Message;

import java.nio.ByteBuffer;
import java.util.Collection;

/**
 * A server that hosts connections over numbered channels: channel 0 is TCP and channel 1 is UDP on
 * the server port, further channels are added before the start.
 */
public interface Server {

    void addChannel(int port, Network.ChannelType type);

    void addChannel(int port, int threadCount, Network.ChannelType type);

    boolean isRunning();

    void startServer();

    void stopServer();

    void addMessageListener(MessageListener listener, Class<? extends Message> c);

    MessageListener getMessageListener(Class<? extends Message> c);

    void addStateListener(ServerStateListener listener);

    Collection<HostedConnection> getConnections();

    Connection getConnection(int connectionID);

    void broadcast(Message m);

    void broadcast(Connection exclusion, Message m);

    void broadcast(int channel, Message m);

    void broadcast(int channel, Connection exclusion, Message m);

    void broadcast(int channel, Connection exclusion, ByteBuffer buffer);
}
