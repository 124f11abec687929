/*
 * Drains the server's session-event queue one event at a time and runs the client handshake and
 * reconnect logic there, away from the Netty handlers that only enqueue events. A TCP
 * ClientRegisterMessage is checked against both versions, then creates a pending ClientConnection
 * with its first TCP endpoint and answers with a ServerInfoMessage. ClientRegisterChannelMessage
 * then attaches further TCP and UDP endpoints to that pending connection by id. Once every TCP and
 * UDP endpoint exists, the connection moves from pending to active and receives
 * ClientRegisterCompletedMessage. ChannelReconnectMessage reattaches TCP endpoints to an active
 * connection whose UUID matches, and terminate ends the loop through a Close wake-up event.
 */
package de.zenvano.network.server.session;

import de.zenvano.network.core.AbstractConnection;
import de.zenvano.network.core.Commons;
import de.zenvano.network.core.codec.Message;
import de.zenvano.network.core.message.DisconnectMessage;
import de.zenvano.network.core.message.ServerInfoMessage;
import de.zenvano.network.server.core.NetworkServer;
import de.zenvano.network.session.endpoints.TcpEndpoint;
import de.zenvano.network.session.endpoints.UdpEndpoint;
import de.zenvano.network.session.events.SessionContextEvent;
import de.zenvano.network.session.events.SessionEvent;
import de.zenvano.network.session.events.SessionMessageEvent;
import de.zenvano.network.session.events.SessionWakeUpEvent;
import de.zenvano.network.session.message.ChannelReconnectMessage;
import de.zenvano.network.session.message.ClientRegisterChannelMessage;
import de.zenvano.network.session.message.ClientRegisterCompletedMessage;
import de.zenvano.network.session.message.ClientRegisterMessage;
import de.zenvano.network.session.message.ClientTcpCompletedMessage;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionQueueThread extends Thread {

    private final NetworkServer server;
    /**
     * An AtomicBoolean, so a terminate call made from another thread is seen by the loop.
     */
    private final AtomicBoolean active = new AtomicBoolean(true);

    private static final Logger logger = Logger.getLogger(SessionQueueThread.class.getName());

    public SessionQueueThread(NetworkServer server) {
        this.server = server;
        setName("SessionQueueThread");
        // As a daemon thread it does not keep the JVM running on its own.
        setDaemon(true);
    }

    @Override
    public void run() {
        while (active.get()) {
            try {
                // Blocks until an event arrives.
                SessionEvent event = server.takeSessionEvent();

                if (event.type == SessionEvent.EventType.MessageEvent) {
                    SessionMessageEvent messageEvent = (SessionMessageEvent) event;
                    if (messageEvent.channelType == Commons.ChannelType.TCP) {
                        handleTcpMessage(messageEvent.data, messageEvent.ctx, messageEvent);
                    } else {
                        handleUdpMessage(messageEvent.data, messageEvent.ctx, messageEvent);
                    }
                } else if (event.type == SessionEvent.EventType.ContextEvent) {
                    SessionContextEvent contextEvent = (SessionContextEvent) event;
                    if (contextEvent.contextEventType == SessionContextEvent.ContextEventType.ChannelActiveEvent) {
                        // Channel-active and channel-inactive events are accepted, but their
                        // handlers do nothing; exceptions are only printed.
                        channelActive(contextEvent.ctx);
                    } else if (contextEvent.contextEventType == SessionContextEvent.ContextEventType.ChannelInactiveEvent) {
                        channelInactive(contextEvent.ctx);
                    } else if (contextEvent.contextEventType == SessionContextEvent.ContextEventType.ChannelExceptionCaughtEvent) {
                        exceptionCaught(contextEvent.ctx, contextEvent.cause);
                    }
                } else if (event.type == SessionEvent.EventType.WakeUpEvent) {
                    SessionWakeUpEvent wakeUpEvent = (SessionWakeUpEvent) event;
                    if (wakeUpEvent.state == SessionWakeUpEvent.WakeUpState.Close) {
                        // Close returns at once, even if active was never cleared; any other
                        // wake-up state just loops again.
                        return;
                    }
                }

            } catch (InterruptedException ex) {
                // An interrupt is only logged, and the loop checks active again, so interrupting
                // alone does not stop this thread.
                logger.log(Level.WARNING, "Thread has been interrupted", ex);
            }
        }
    }

    private void handleTcpMessage(Message data, ChannelHandlerContext ctx, SessionMessageEvent event) {
        Class c = data.getClass();
        // Dispatch compares exact classes, so a subclass of these messages matches no branch and
        // is ignored.
        if (c == ClientRegisterMessage.class) { // New Client to register
            ClientRegisterMessage msg = (ClientRegisterMessage) data;

            // The game version must equal the server's exactly. A null or different value sends a
            // DisconnectMessage and closes the socket once the write completes, before any
            // connection or id is created.
            if (msg.version == null || !msg.version.equals(server.version)) {
                DisconnectMessage disconnectMessage = new DisconnectMessage("Invalid game version");
                ctx.writeAndFlush(disconnectMessage).addListener(ChannelFutureListener.CLOSE);
                return;
            }

            if (msg.networkVersion != Commons.NetworkVersion) {
                DisconnectMessage disconnectMessage = new DisconnectMessage("Invalid network version");
                ctx.writeAndFlush(disconnectMessage).addListener(ChannelFutureListener.CLOSE);
                return;
            }

            // The endpoint is registered before the state is set. The pending entry lets later
            // ClientRegisterChannelMessages find this connection by id, and the ctx mapping lets
            // TcpSessionHandler find the endpoint for this socket.
            int id = server.getNextClientID();
            ClientConnection connection = new ClientConnection(server, id,
                    server.getChannelCount(),
                    server.getTcpChannelCount(), server.getUdpChannelCount(), 
                    ctx.channel().remoteAddress());
            TcpEndpoint endpoint = new TcpEndpoint(ctx, connection, event.channel.getGlobalIndex(), event.channel.getTypeIndex());
            connection.registerTcpEndpoint(event.channel, endpoint);
            connection.setState(AbstractConnection.ClientStates.ConnectingTCP);

            server.addPendingConnection(id, connection);
            server.addTcpEndpoint(ctx, endpoint);

            // The id and UUID sent here are what the client later sends back in
            // ClientRegisterChannelMessage and ChannelReconnectMessage.
            ServerInfoMessage infoMessage = new ServerInfoMessage();
            infoMessage.ports = server.ports;
            infoMessage.uuid = connection.getUUID();
            infoMessage.id = id;

            ctx.writeAndFlush(infoMessage);

            // Without extra TCP channels the default one is the last, so the UDP phase or the
            // completion follows at once.
            if (connection.checkTcpEndpoints()) {
                setClientStateUdp(connection);
            }
        } else if (c == ClientRegisterChannelMessage.class) {
            ClientRegisterChannelMessage msg = (ClientRegisterChannelMessage) data;

            // Only pending connections accept new channels, and only from the IP of the client's
            // first TCP connection, as on UDP; anything else disconnects the socket.
            ClientConnection connection = server.getPendingConnection(msg.id);

            if (connection != null && ((java.net.InetSocketAddress) ctx.channel().remoteAddress()).getAddress().equals(connection.getIP())) {
                TcpEndpoint endpoint = new TcpEndpoint(ctx, connection, event.channel.getGlobalIndex(), event.channel.getTypeIndex());
                // A second registration for a channel slot that is already filled replaces the
                // endpoint, with a warning logged by ClientConnection.
                connection.registerTcpEndpoint(event.channel, endpoint);

                server.addTcpEndpoint(ctx, endpoint);

                if (connection.checkTcpEndpoints()) {
                    setClientStateUdp(connection);
                }
            } else {
                ctx.disconnect();
                logger.log(Level.WARNING, "Get ClientRegisterChannelMessage from non Pending Client");
            }
        } else if (c == ChannelReconnectMessage.class) {
            ChannelReconnectMessage msg = (ChannelReconnectMessage) data;

            // Reconnects look up active connections, not pending ones, so only a client that
            // finished registration can reattach a channel.
            ClientConnection connection = (ClientConnection) server.getConnection(msg.id);

            // The UUIDs must both be null or be equal; any other case closes the socket.
            if (connection != null && (connection.getUUID() == null ? msg.uuid == null : connection.getUUID().equals(msg.uuid))) {
                TcpEndpoint endpoint = new TcpEndpoint(ctx, connection, event.channel.getGlobalIndex(), event.channel.getTypeIndex());

                /*
                 * Reset Client address on Endpoint reconnect
                 */
                if (event.channel.getGlobalIndex() == Commons.DefaulTCPChannel) {
                    // Only the default TCP channel updates the address, so later IP checks for the
                    // UDP and register messages compare against the client's new IP.
                    connection.setAddress(ctx.channel().remoteAddress());
                }

                connection.registerTcpEndpoint(event.channel, endpoint);
                server.addTcpEndpoint(ctx, endpoint);
                System.out.println("[NetworkServer] ChannelReconnectMessage Channel: " + event.channel.getGlobalIndex() + " Replaced by client:" + msg.uuid);

                /*
                 * If client has reconnected all endpoints again we can declare, that the client
                 * is successfully reconnected
                 */
                if (connection.checkTcpEndpoints()) {
                    System.out.println("[NetworkServer] Client reconnected");
                    // The completion message is sent while the state is still Reconnecting, but
                    // the default endpoint is already in place, so sendMessage writes it directly
                    // instead of queuing it.
                    connection.sendMessage(Commons.DefaulTCPChannel, new ClientRegisterCompletedMessage());
                    connection.setState(AbstractConnection.ClientStates.Connected);
                    server.triggerClientReconnected(connection, event.channel);
                }
            } else {
                ctx.close();
            }
        }
    }

    /**
     * Called once every TCP endpoint exists. If UDP endpoints are still missing, the state becomes
     * ConnectingUDP and the client gets a ClientTcpCompletedMessage with its id, and
     * handleUdpMessage finishes later. Otherwise, as with zero UDP channels, the connection leaves
     * the pending set, gets the completion message, becomes Connected and is added to the active
     * connections before the connected event fires.
     */
    private void setClientStateUdp(ClientConnection connection) {
        if (!connection.checkUdpEndpoints()) {
            connection.setState(AbstractConnection.ClientStates.ConnectingUDP);
            connection.sendMessage(new ClientTcpCompletedMessage(connection.getID()));
        } else {
            server.removePendingConnection(connection.getID());
            connection.sendMessage(Commons.DefaulTCPChannel, new ClientRegisterCompletedMessage());
            connection.setState(AbstractConnection.ClientStates.Connected);

            server.addConnection(connection.getID(), connection);
            server.triggerClientConnected(connection);
        }
    }

    /**
     * Only ClientRegisterChannelMessage is handled over UDP; any other session message is ignored.
     */
    private void handleUdpMessage(Message data, ChannelHandlerContext ctx, SessionMessageEvent event) {
        Class c = data.getClass();

        if (c == ClientRegisterChannelMessage.class) {
            ClientRegisterChannelMessage msg = (ClientRegisterChannelMessage) data;

            ClientConnection connection = server.getPendingConnection(msg.id);

            if (connection != null) {
                
                // A registration for a slot that is already filled is ignored, so a repeated
                // datagram neither replaces the endpoint nor runs completion again.
                if(connection.getEndpoint(event.channel.getGlobalIndex()) != null) {
                    return;
                }

                java.net.InetAddress senderAddress = event.datagramPacket.sender().getAddress();
                // Only the IP address is compared with the client's TCP address; the sender's port
                // is not checked.
                if (senderAddress == null || !senderAddress.equals(connection.getIP())) {
                    logger.log(Level.WARNING, "Received ClientRegisterChannelMessage from unexpected address");
                    return;
                }
                
                // The endpoint stores the datagram's sender address together with the channel's
                // port and indexes.
                UdpEndpoint endpoint = new UdpEndpoint(ctx,
                        connection,
                        event.datagramPacket.sender(),
                        event.channel.getPort(),
                        event.channel.getGlobalIndex(),
                        event.channel.getTypeIndex());

                // True only when this fills the last missing UDP slot. For example, with two UDP
                // channels the first registration returns false and the second completes the
                // client here.
                if (connection.registerUdpEndpoint(event.channel, endpoint)) {
                    server.removePendingConnection(connection.getID());

                    connection.sendMessage(Commons.DefaulTCPChannel, new ClientRegisterCompletedMessage());
                    connection.setState(AbstractConnection.ClientStates.Connected);

                    // add connection to NetworkServer
                    server.addConnection(connection.getID(), connection);
                    server.triggerClientConnected(connection);
                }
            } else {
                ctx.disconnect();
                logger.log(Level.WARNING, "Received ClientRegisterChannelMessage from non-pending client");
            }
        }

    }

    public void terminate() {
        // Clearing the flag alone would leave a thread blocked in takeSessionEvent waiting. The
        // Close event wakes it, and the run loop returns as soon as it takes that event.
        active.set(false);

        // Wake up the blocked thread so it can exit
        SessionWakeUpEvent evt = new SessionWakeUpEvent(SessionWakeUpEvent.WakeUpState.Close);
        server.addSessionEvent(evt);
    }

    private void channelActive(ChannelHandlerContext ctx) {

    }

    private void channelInactive(ChannelHandlerContext ctx) {

    }

    private void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
    }
}
