/*
 * Server-side state for one client, with one endpoint slot per server channel, indexed by the
 * channel's global index, and one TCP and one UDP flag per channel of that type, indexed by the
 * type index. The register methods fill a slot as the client connects each channel. They flush any
 * messages queued for that channel and report whether every endpoint of that transport is present.
 * sendMessage writes through the slot's endpoint, or queues TCP messages while the client is
 * Reconnecting. disconnect either closes all endpoints at once, or sets Disconnecting and sends a
 * DisconnectMessage; removeEndpoint then finishes the teardown once no TCP flag is left set.
 */
package de.zenvano.network.server.session;

import de.zenvano.network.core.AbstractConnection;
import de.zenvano.network.core.AbstractServer;
import de.zenvano.network.core.Commons;
import de.zenvano.network.core.codec.Message;
import de.zenvano.network.core.message.DisconnectMessage;
import de.zenvano.network.server.core.AbstractServerChannel;
import de.zenvano.network.server.core.NetworkServer;
import de.zenvano.network.session.endpoints.Endpoint;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientConnection extends AbstractConnection {

    private InetAddress inetAddress;
    /**
     * One slot per server channel, indexed by the channel's global index; a slot stays null until
     * the client registers that channel.
     */
    private final Endpoint[] channels;
    /**
     * Indexed by the channel's index among TCP channels; an entry is true while that TCP channel
     * has a registered endpoint.
     */
    private final boolean[] tcpChannels;
    private final boolean[] udpChannels;

    /**
     * Per global channel index, the messages sent while Reconnecting with no endpoint in that
     * slot. Each list is created on first use in sendMessage and set back to null once flushed by
     * a register method.
     */
    private final ArrayList<Message>[] pendingMessages;


    protected int udpConnectTimer = 0;

    public ClientConnection(AbstractServer server, int id, int channelCount, int tcpcount, int udpcount, SocketAddress address) {
        // Both casts need an InetSocketAddress, and any other SocketAddress type throws
        // ClassCastException. The host address string goes to the superclass, while the
        // InetAddress is kept for IP comparisons.
        super(server, ((InetSocketAddress) address).getAddress().getHostAddress(), id);

        inetAddress = ((InetSocketAddress) address).getAddress();
        System.out.println(inetAddress.toString());
        channels = new Endpoint[channelCount];
        // Java cannot create an array of a generic type, so a raw ArrayList array is allocated;
        // every entry starts as null.
        pendingMessages = new ArrayList[channelCount];
        tcpChannels = new boolean[tcpcount];
        udpChannels = new boolean[udpcount];
    }


    /**
     * Updates both the InetAddress that getIP returns, which the UDP and channel-registration IP
     * checks compare against, and the inherited string address.
     */
    public void setAddress(SocketAddress address) {
        inetAddress = ((InetSocketAddress) address).getAddress();
        this.address = ((InetSocketAddress) address).getAddress().getHostAddress();
    }


    protected boolean registerTcpEndpoint(AbstractServerChannel channel, Endpoint endpoint) {

        // A slot that is already filled only logs a warning; the new endpoint then replaces the
        // old one without the old one being closed here.
        if (channels[channel.getGlobalIndex()] != null) {
            /*
             * Endpoint already registered
             * TODO Handle this
             */
            NetworkServer.logger.log(Level.WARNING, "TcpEndpoint already register for Client:{0}", id);
        }

        channels[channel.getGlobalIndex()] = endpoint;
        tcpChannels[channel.getTypeIndex()] = true;

        // Queued messages go out through the new endpoint in the order they were queued. A failing
        // send is logged and the remaining ones are still tried, and the list is dropped so
        // nothing is sent twice.
        if (pendingMessages[channel.getGlobalIndex()] != null) {
            for (Message msg : pendingMessages[channel.getGlobalIndex()]) {
                try {
                    endpoint.send(msg);
                } catch (Exception ex) {
                    Logger.getLogger(ClientConnection.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            pendingMessages[channel.getGlobalIndex()] = null;
        }

        // Returns true only when every TCP flag is set. For example, with two TCP channels the
        // first registration returns false and the second returns true.
        return checkTcpEndpoints();
    }

    protected boolean registerUdpEndpoint(AbstractServerChannel channel, Endpoint endpoint) {
        if (channels[channel.getGlobalIndex()] != null) {
            /*
             * Endpoint already registered
             * TODO Handle this
             */
            NetworkServer.logger.log(Level.WARNING, "UdpEndpoint already register for Client:{0}", id);
        }

        channels[channel.getGlobalIndex()] = endpoint;
        udpChannels[channel.getTypeIndex()] = true;

        if (pendingMessages[channel.getGlobalIndex()] != null) {
            for (Message msg : pendingMessages[channel.getGlobalIndex()]) {
                try {
                    endpoint.send(msg);
                } catch (Exception ex) {
                    Logger.getLogger(ClientConnection.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            pendingMessages[channel.getGlobalIndex()] = null;
        }

        // SessionQueueThread treats true here as the last missing UDP endpoint and completes the
        // registration.
        return checkUdpEndpoints();
    }

    /**
     * Always clears the TCP flag at the endpoint's type index, whatever the endpoint's transport.
     */
    public void removeEndpoint(Endpoint endpoint) {
        channels[endpoint.globalIndex] = null;
        tcpChannels[endpoint.typeIndex] = false;

        // During a graceful disconnect, any TCP flag that is still set keeps the connection alive.
        // The call that clears the last one marks the client Disconnected, fires the disconnect
        // event and removes the connection from the server.
        if (this.clientState == ClientStates.Disconnecting) {
            for (boolean active : tcpChannels) {
                if (active) {
                    return;
                }
            }

            endpoint.conn.setState(ClientStates.Disconnected);
            server.triggerClientDisconnected(this);
            server.removeConnection(id);
        }
    }

    public Endpoint getEndpoint(int index) {
        return channels[index];
    }

    public boolean checkTcpEndpoint(int index) {
        return tcpChannels[index];
    }

    public boolean checkUdpEndpoint(int index) {
        return udpChannels[index];
    }

    /**
     * With zero TCP channels the array is empty and this returns true.
     */
    public boolean checkTcpEndpoints() {
        for (boolean check : tcpChannels) {
            if (!check) {
                return false;
            }
        }

        return true;
    }

    /**
     * With zero UDP channels this returns true, which lets setClientStateUdp complete a
     * registration right after the TCP phase.
     */
    public boolean checkUdpEndpoints() {
        for (boolean check : udpChannels) {
            if (!check) {
                return false;
            }
        }

        return true;
    }

    /**
     * True only when every global slot holds an endpoint, whatever its transport.
     */
    private boolean checkEndpoints() {
        for (Endpoint endpoint : this.channels) {
            if (endpoint == null) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void sendMessage(int channel, Message data) {

        // While Disconnecting, only default and session messages are still sent; any other message
        // is dropped with a console note.
        if (!data.isDefaultMessage() && !data.isSessionMessage() && this.clientState == ClientStates.Disconnecting) {
            System.out.println("ClientState Disconnecting: No message sent");
            return;
        }

        Endpoint endpoint = channels[channel];

        if (endpoint != null) {
            try {
                // A failing send is printed and not rethrown to the caller.
                endpoint.send(data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (this.clientState == ClientStates.Reconnecting && server.getChannel(channel).getChannelType() == Commons.ChannelType.TCP) {
            if (pendingMessages[channel] == null) {
                ArrayList<Message> list = new ArrayList<>();
                list.add(data);
                pendingMessages[channel] = list;
            } else {
                pendingMessages[channel].add(data);
            }
        }
    }

    public InetAddress getIP() {
        return inetAddress;
    }

    @Override
    public void disconnect(String reason) {
        // The one-argument form is always the graceful, non-forced disconnect.
        disconnect(reason, false);
    }

    @Override
    public void disconnect(String reason, boolean force) {
        if (force) {
            // Setting Disconnected before closing the endpoints means the removeEndpoint calls
            // that follow skip the Disconnecting teardown, and TcpSessionHandler stops before
            // marking the client Reconnecting.
            this.setState(ClientStates.Disconnected);

            /*
             * Close every endpoint of this client
             */
            for (Endpoint endpoint : channels) {
                if (endpoint != null) {
                    endpoint.disconnect();
                }
            }
            server.removeConnection(this.id);
            server.triggerClientDisconnected(this);
        } else {
            // The remaining teardown happens in removeEndpoint as the client's TCP sockets close
            // after this DisconnectMessage.
            this.setState(ClientStates.Disconnecting);
            sendMessage(Commons.DefaulTCPChannel, new DisconnectMessage(reason));
        }
    }
}
