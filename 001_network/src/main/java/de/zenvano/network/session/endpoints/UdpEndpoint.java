/*
 * Sends to one remote address through a datagram context it does not close; each send wraps its
 * payload in a DatagramPacket addressed to the stored sender, and disconnect only detaches this
 * endpoint from its connection.
 */
package de.zenvano.network.session.endpoints;

import de.zenvano.network.core.codec.Message;
import de.zenvano.network.core.codec.UdpProtocolEncoder;
import de.zenvano.network.server.session.ClientConnection;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;

public class UdpEndpoint extends Endpoint {

    private ChannelHandlerContext ctx;
    private InetSocketAddress address;
    private int port;

    public UdpEndpoint(ChannelHandlerContext ctx, ClientConnection conn, InetSocketAddress sender, int port,
                       int index, int typeIndex) {
        super(conn, index, typeIndex);
        this.ctx = ctx;
        this.address = sender;
        this.port = port;
    }

    @Override
    public void send(Message data) throws Exception {
        // Encoding takes the connection id and this endpoint's global index along with the
        // message, and the resulting buffer is addressed to the stored sender.
        DatagramPacket packet = new DatagramPacket(UdpProtocolEncoder.encode(conn.getID(), globalIndex, data), address);
        ctx.writeAndFlush(packet);
    }

    @Override
    public void disconnect() {
        // No channel call is made here; only the connection's record of this endpoint is removed.
        conn.removeEndpoint(this);
    }

    @Override
    public void send(ByteBuf data) {
        this.ctx.writeAndFlush(new DatagramPacket(data, address));
    }
}
