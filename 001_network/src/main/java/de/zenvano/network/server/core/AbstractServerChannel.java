/*
 * Base for one listening endpoint of the server; it holds the transport type, the port and two
 * byte-sized indexes, and routes decoded messages. TCP traffic handles ping and disconnect
 * messages here and passes every other message to the subclass's onMessageReceived. UDP traffic
 * only passes non-default messages on. Subclasses bind in init and release their resources in
 * stop.
 */
package de.zenvano.network.server.core;

import de.zenvano.network.core.AbstractConnection;
import de.zenvano.network.core.Commons;
import de.zenvano.network.core.codec.Message;
import de.zenvano.network.core.message.DisconnectMessage;
import de.zenvano.network.core.message.ServerPingMessage;

public abstract class AbstractServerChannel {

    private final Commons.ChannelType channelType;
    /**
     * Position of this channel among all channels of the server, narrowed to a byte, so a value of
     * 128 passed to a setter is stored as -128.
     */
    private byte globalIndex = 0;
    /**
     * Position among channels of the same transport type; NetworkServer.start assigns it from
     * separate TCP and UDP counters.
     */
    private byte typeIndex = 0;
    protected int port;

    public AbstractServerChannel(Commons.ChannelType channelType, int port) {
        this.channelType = channelType;
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public Commons.ChannelType getChannelType() {
        return channelType;
    }

    public void setIndex(int globalIndex, int typeIndex) {
        this.globalIndex = (byte) globalIndex;
        this.typeIndex = (byte) typeIndex;
    }

    public void setGlobalIndex(int globalIndex) {
        this.globalIndex = (byte) globalIndex;
    }

    public void setTypeIndex(int typeIndex) {
        this.typeIndex = (byte) typeIndex;
    }

    public byte getGlobalIndex() {
        return globalIndex;
    }

    public byte getTypeIndex() {
        return typeIndex;
    }

    public void dispatchTCP(Message data, AbstractConnection connection) {
        // Default messages never reach onMessageReceived, and a default message that is neither a
        // ping nor a disconnect is dropped silently.
        if (data.isDefaultMessage()) {
            //ServerPing
            if (data.getClass() == ServerPingMessage.class) {
                connection.calcPing((ServerPingMessage) data);
            //or client wants to disconnect
            } else if (data.getClass() == DisconnectMessage.class) {
                connection.setState(AbstractConnection.ClientStates.Disconnecting);
                connection.disconnect("", true);
            }
        } else {
            onMessageReceived(data, connection);
        }
    }

    public void dispatchUDP(Message data, AbstractConnection connection) {
        // Every default message is ignored on UDP, pings and disconnects included, so those only
        // take effect over TCP.
        if (!data.isDefaultMessage()) {
            onMessageReceived(data, connection);
        }
    }

    public abstract void onMessageReceived(Message data, AbstractConnection connection);

    public abstract boolean init();

    public abstract void stop();
}
