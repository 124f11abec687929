/*
 * Netty inbound handler for one server TCP channel and its port. Session messages become
 * SessionMessageEvents on the server's queue for SessionQueueThread. Other messages are dispatched
 * to the channel together with the connection found through the server's ctx-to-endpoint map. When
 * a socket goes inactive or throws, its endpoint is unmapped and removed from the connection.
 * Unless that left the client Disconnected, the client is marked Reconnecting (a Disconnecting
 * state is kept) and the channel-losing-connection event fires.
 */
package de.zenvano.network.server.session;

import de.zenvano.network.core.AbstractConnection;
import de.zenvano.network.core.Commons;
import de.zenvano.network.core.codec.Message;
import de.zenvano.network.server.core.NetworkServer;
import de.zenvano.network.server.core.ServerTcpChannel;
import de.zenvano.network.session.endpoints.TcpEndpoint;
import de.zenvano.network.session.events.SessionMessageEvent;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.logging.Level;

public class TcpSessionHandler extends SimpleChannelInboundHandler<Message> {

    private final NetworkServer server;
    private final int port;
    private final ServerTcpChannel channel;

    public TcpSessionHandler(NetworkServer server, int port, ServerTcpChannel channel) {
        this.server = server;
        this.port = port;
        this.channel = channel;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        System.out.println("[TcpSessionHandler] NEW Client Connection from:" + ctx.channel().remoteAddress() + "  " + this + "  PORT:" + port);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        System.out.println("[TcpSessionHandler ChannelInactive] " + ctx.channel().remoteAddress());
        // The endpoint is unmapped first, so later reads on this socket find no endpoint. The
        // result is null for a socket that never registered, for example one rejected for its
        // version.
        TcpEndpoint endpoint = server.removeTcpEndPoint(ctx);
        if (endpoint != null) {
            
            // This call can complete a graceful disconnect, which sets the state to Disconnected,
            // and then nothing more is done here.
            endpoint.conn.removeEndpoint(endpoint);
            
            if(endpoint.conn.getState() == AbstractConnection.ClientStates.Disconnected) {
               return; 
            }
            
            // Disconnecting is kept so the remaining removeEndpoint calls can still finish the
            // teardown, and a client that is already Reconnecting is left as it is.
            if(endpoint.conn.getState() != AbstractConnection.ClientStates.Disconnecting && endpoint.conn.getState() != AbstractConnection.ClientStates.Reconnecting) {
                endpoint.conn.setState(AbstractConnection.ClientStates.Reconnecting);
            }
            
            // Trigger ClientChannelLooseConnection
            server.triggerClientChannelLosingConnection(endpoint.conn, channel);
        } else {
            NetworkServer.logger.log(Level.WARNING, "[TcpSessionHandler ChannelInactive] Unable to find ClientConnection for {0}", ctx.channel().remoteAddress());
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        System.out.println("[TcpSessionHandler ExceptionCaught] " + ctx.channel().remoteAddress());
        // The socket is closed, and the same teardown as channelInactive runs, so the client
        // sees the lost channel and can reconnect it.
        ctx.close();
        TcpEndpoint endpoint = server.removeTcpEndPoint(ctx);
        if (endpoint != null) {
            
            endpoint.conn.removeEndpoint(endpoint);
            
            if(endpoint.conn.getState() == AbstractConnection.ClientStates.Disconnected) {
               return; 
            }
            
            if(endpoint.conn.getState() != AbstractConnection.ClientStates.Disconnecting && endpoint.conn.getState() != AbstractConnection.ClientStates.Reconnecting) {
                endpoint.conn.setState(AbstractConnection.ClientStates.Reconnecting);
            }
            
            // Trigger ClientChannelLooseConnection
            server.triggerClientChannelLosingConnection(endpoint.conn, channel);
        } else {
            NetworkServer.logger.log(Level.WARNING, "[TcpSessionHandler ExceptionCaught] Unable to find ClientConnection for {0}", ctx.channel().remoteAddress());
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Message data) throws Exception {
        // Session messages go through the queue thread, so handshake state changes happen there in
        // order rather than on this I/O thread.
        if (data.isSessionMessage()) { // class SessionMessage
            server.addSessionEvent(new SessionMessageEvent(channel, ctx, data, Commons.ChannelType.TCP, port));
        } else {
            TcpEndpoint endpoint = server.getTcpEndpoint(ctx);
            if (endpoint != null) {
                channel.dispatchTCP(data, endpoint.conn);
            } else {
                // Non-session data from a socket with no registered endpoint is dropped.
                NetworkServer.logger.log(Level.WARNING, "[TcpSessionHandler] Unable to find ClientConnection for {0}", ctx.channel().remoteAddress());
            }
        }
    }
}
