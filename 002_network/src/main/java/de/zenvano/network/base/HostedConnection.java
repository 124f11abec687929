package de.zenvano.network.base;

import de.zenvano.network.Network;
import de.zenvano.network.kernel.Endpoint;
import de.zenvano.network.kernel.Kernel;
import de.zenvano.network.message.Message;
import de.zenvano.network.message.ServerPingMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One client on the server: an endpoint per channel (the slot index is the channel index), its
 * ping values and the counters the server's threads raise.
 */
public class HostedConnection implements Connection {

    private final int id;
    private final String uuid;
    private final Endpoint[] endpoints;
    private final boolean[] reconnectingChannels;

    private volatile boolean disconnecting = false;

    private volatile short ping = 0;
    private volatile short pingClientServer = 0;
    private volatile short pingServerClient = 0;

    /** Seconds a pending connection has waited, raised by the ping thread. */
    public int connectionTimeout = 0;
    /** Seconds a channel has been reconnecting, raised by the ping thread. */
    public int reconnectingTimer = 0;
    /** Packets from this client that could not be decoded. */
    public int errorcounter = 0;

    private static final Logger logger = Logger.getLogger(HostedConnection.class.getName());

    public HostedConnection(int id, int channelCount, String uuid) {
        this.id = id;
        this.uuid = uuid;
        this.endpoints = new Endpoint[channelCount];
        this.reconnectingChannels = new boolean[channelCount];
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public void send(Message message) {
        send(0, message);
    }

    /**
     * A channel without an endpoint drops the message.
     */
    @Override
    public void send(int channel, Message message) {
        Endpoint endpoint = endpoints[channel];
        if (endpoint == null)
            return;
        try {
            endpoint.send(MessageProtocol.messageToBuffer(message, Network.sharedBuffer.get()));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to send " + message.getClass().getName() + " to client " + id, ex);
        }
    }

    public void setChannel(int channel, Endpoint endpoint) {
        endpoints[channel] = endpoint;
    }

    public Endpoint getEndpoint(int channel) {
        return endpoints[channel];
    }

    public Endpoint[] getEndpoints() {
        return endpoints;
    }

    public boolean hasChannel(int channel) {
        return endpoints[channel] != null;
    }

    public void removeChannel(int channel) {
        endpoints[channel] = null;
    }

    /**
     * True while any channel still has an endpoint.
     */
    public boolean hasEndpoints() {
        for (Endpoint endpoint : endpoints) {
            if (endpoint != null)
                return true;
        }
        return false;
    }

    /**
     * True once every channel has an endpoint.
     */
    public boolean checkEndpoints() {
        for (Endpoint endpoint : endpoints) {
            if (endpoint == null)
                return false;
        }
        return true;
    }

    /**
     * Closes every endpoint; each reports its close to its kernel, so the server removes the
     * connection once the last one is gone.
     */
    @Override
    public void closeConnection(boolean disconnect) {
        disconnecting = true;
        for (Endpoint endpoint : endpoints) {
            if (endpoint != null)
                endpoint.close(disconnect);
        }
    }

    /**
     * Stops every endpoint without reporting it, for a server that shuts down.
     */
    public void terminate() {
        disconnecting = true;
        for (Endpoint endpoint : endpoints) {
            if (endpoint != null)
                endpoint.terminate();
        }
    }

    public boolean isDisconnecting() {
        return disconnecting;
    }

    public void setReconnectingChannel(Kernel kernel, boolean reconnecting) {
        reconnectingChannels[kernel.getKernelId()] = reconnecting;
    }

    public boolean isReconnecting() {
        for (boolean reconnecting : reconnectingChannels) {
            if (reconnecting)
                return true;
        }
        return false;
    }

    public void onReconnect(int channel) {
        if (!isReconnecting())
            reconnectingTimer = 0;
    }

    /**
     * serverSendTime 1000, clientSendTime 1040 and now 1100 give ping 100, client-server 60 and
     * server-client 40; the last compares the client clock with the server clock.
     */
    public void calcPing(ServerPingMessage message) {
        long currentTime = System.currentTimeMillis();
        ping = (short) (currentTime - message.serverSendTime);
        pingClientServer = (short) (currentTime - message.clientSendTime);
        pingServerClient = (short) (message.clientSendTime - message.serverSendTime);
    }

    /**
     * Time a message takes from server to client and back.
     */
    public short getPing() {
        return ping;
    }

    public short getClientServerPing() {
        return pingClientServer;
    }

    public short getServerClientPing() {
        return pingServerClient;
    }
}
