/*
 * Sends over one Netty channel context; both send overloads write and flush at once rather than
 * batching, and disconnect asks that same context to disconnect.
 */
package de.zenvano.network.session.endpoints;

import de.zenvano.network.core.codec.Message;
import de.zenvano.network.server.session.ClientConnection;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

public class TcpEndpoint extends Endpoint {

    private final ChannelHandlerContext ctx;

    public TcpEndpoint(ChannelHandlerContext ctx, ClientConnection conn, int index, int typeIndex) {
        super(conn, index, typeIndex);
        this.ctx = ctx;
    }

    @Override
    public void send(Message data) {
        // The Message enters the pipeline unencoded, so handlers on the channel must turn it into
        // bytes before it reaches the socket.
        this.ctx.writeAndFlush(data);
    }

    @Override
    public void disconnect() {
        ctx.disconnect();
    }

    @Override
    public void send(ByteBuf data) {
        this.ctx.writeAndFlush(data);
    }
}
