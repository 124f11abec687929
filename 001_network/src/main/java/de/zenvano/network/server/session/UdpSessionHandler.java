/*
 * Netty inbound handler for one server UDP channel, which stores its context on the channel object
 * when it becomes active. Session messages are queued along with their datagram so the queue
 * thread can read the sender. Any other message is matched to an active client by the client id it
 * carries and checked against that client's IP. It is dispatched only when the message's channel
 * slot holds a UdpEndpoint.
 */
package de.zenvano.network.server.session;

import de.zenvano.network.core.AbstractConnection;
import de.zenvano.network.core.Commons;
import de.zenvano.network.core.codec.Message;
import de.zenvano.network.core.codec.UdpMessage;
import de.zenvano.network.server.core.NetworkServer;
import de.zenvano.network.server.core.ServerUdpChannel;
import de.zenvano.network.session.endpoints.Endpoint;
import de.zenvano.network.session.endpoints.UdpEndpoint;
import de.zenvano.network.session.events.SessionMessageEvent;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.InetAddress;
import java.util.logging.Level;

public class UdpSessionHandler extends SimpleChannelInboundHandler<UdpMessage> {

    private final int port;
    private final NetworkServer server;
    private final ServerUdpChannel channel;

    public UdpSessionHandler(NetworkServer server, int port, ServerUdpChannel channel) {
        this.server = server;
        this.port = port;
        this.channel = channel;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        channel.ctx = ctx;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, UdpMessage udpData) throws Exception {
        // The decoded message arrives wrapped together with the datagram it came in.
        Message data = udpData.message;

        if (data.isSessionMessage()) { // class SessionMessage
            server.addSessionEvent(new SessionMessageEvent(channel, ctx, data, Commons.ChannelType.UDP, port, udpData.datagramPacket));
        } else {
            // UDP has no socket per client, so the client is found by the id inside the message.
            // Only active connections are searched, so non-session data from a pending client is
            // dropped.
            AbstractConnection conn = server.getConnection(data.getClientID());
            if (conn == null) {
                NetworkServer.logger.log(Level.WARNING, "[UdpSessionHandler] Unable to find ClientConnection for {0}", ctx.channel().remoteAddress());
                return;
            }

            ClientConnection client = (ClientConnection) conn;

            InetAddress senderAddress = udpData.datagramPacket.sender().getAddress();
            // Only the IP address is compared, not the port.
            if (senderAddress == null || !senderAddress.equals(client.getIP())) {
                NetworkServer.logger.log(Level.WARNING, "[UdpSessionHandler] Sender address does not match ClientConnection {0}", data.getClientID());
                return;
            }

            Endpoint endpoint = client.getEndpoint(data.getChannel());
            // The slot must hold a UdpEndpoint, so data aimed at a TCP slot or an unregistered
            // slot is logged and dropped.
            if (endpoint != null && endpoint instanceof UdpEndpoint) {
                channel.dispatchUDP(data, endpoint.conn);
            } else {
                NetworkServer.logger.log(Level.WARNING, "Endpoint is null or invalid! {0} - {1}", new Object[]{ctx.channel().remoteAddress(), endpoint});
            }
        }
    }
}
