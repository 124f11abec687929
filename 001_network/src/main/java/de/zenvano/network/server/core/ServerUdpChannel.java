/*
 * Netty-based UDP endpoint on one port. init binds a datagram channel whose pipeline decodes
 * incoming packets and hands them to a UdpSessionHandler. The pipeline has no length framing and
 * no encoder, so sendMessage builds outgoing packets itself with UdpProtocolEncoder. Received
 * messages go to the server's listener for their class, as on TCP.
 */
package de.zenvano.network.server.core;

import de.zenvano.network.core.AbstractConnection;
import de.zenvano.network.core.Commons;
import de.zenvano.network.core.codec.Message;
import de.zenvano.network.core.codec.UdpProtocolDecoder;
import de.zenvano.network.core.codec.UdpProtocolEncoder;
import de.zenvano.network.core.message.listener.MessageListener;
import de.zenvano.network.server.session.ClientConnection;
import de.zenvano.network.server.session.UdpSessionHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerUdpChannel extends AbstractServerChannel {
    
    private NetworkServer server;
    private InetSocketAddress address;
    private final ThreadFactory threadFactory;
    private final NioEventLoopGroup workerGroup;
    private final Bootstrap bootstrap = new Bootstrap();
    protected NioDatagramChannel channel;
    /**
     * Both sendMessage overloads write through this context, so it must be assigned before
     * anything is sent.
     */
    public ChannelHandlerContext ctx;
    private ChannelFuture future;
    
    public ServerUdpChannel(NetworkServer server, InetSocketAddress address, int threadCount) {
        super(Commons.ChannelType.UDP, address.getPort());
        this.address = address;
        //Names
        this.threadFactory = new DefaultThreadFactory("ServerUdpChannel [" + this.port + "] ");
        // One datagram socket is bound, so unlike TCP there is no separate acceptor group, and
        // this group both binds and handles I/O.
        this.workerGroup = new NioEventLoopGroup(threadCount, threadFactory);
        this.server = server;
    }

    @Override
    public boolean init() {
        try {
            // Set the EventLoopGroup for the Bootstrap
            bootstrap.group(workerGroup);
            // The channel type
            bootstrap.channel(NioDatagramChannel.class);
            // Create a ChannelInitializer which is used to setup the ChannelPipeline of a Channel
            bootstrap.handler(new ChannelInitializer() {
                @Override
                protected void initChannel(Channel channel) throws Exception {
                    ChannelPipeline pipeline = channel.pipeline();
                    // Create a Decoder HandlerName
                    pipeline.addLast("decoder", new UdpProtocolDecoder(true));
                    // The handlers run on the event loop itself, with no separate executor group
                    // as on TCP, so slow work in UdpSessionHandler delays reading further packets.
                    pipeline.addLast("handler", new UdpSessionHandler(server, port, ServerUdpChannel.this));
                }
            });
            // Start the server.
            future = bootstrap.bind(address).sync();
            return future.isSuccess();
        } catch (Exception ex) {
            Logger.getLogger(ServerTcpChannel.class.getName()).log(Level.SEVERE, null, ex);
            // Any exception during setup or bind, not only an interrupt, is logged and turned into
            // false, so a bind failure does not propagate to the caller.
            return false;
        }
    }
    
    @Override
    public void stop() {
        try {
            //Close channel
            this.future.channel().close();
            //Shutdown
            this.workerGroup.shutdownGracefully();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends a packet that is already built, unchanged, through ctx.
     */
    public void sendMessage(DatagramPacket packet) {
        ctx.writeAndFlush(packet);
    }
    
    public void sendMessage(ClientConnection client, Message message, InetSocketAddress recipient) throws Exception {
        // The payload combines the client's ID, this channel's global index and the encoded
        // message, and is addressed to recipient. Encoding exceptions propagate to the caller.
        DatagramPacket packet = new DatagramPacket(UdpProtocolEncoder.encode(client.getID(), this.getGlobalIndex(), message), recipient);
        ctx.writeAndFlush(packet);
    }
    
    @Override
    public void onMessageReceived(Message data, AbstractConnection connection) {
        // Same lookup as on TCP: a null connection drops the message, and a class with no listener
        // is only printed.
        Class c = data.getClass();
        if (connection != null) {
            MessageListener listener = server.getMessageListener(c);
            if (listener != null) {
                listener.messageReceived(connection, data);
            } else {
                System.out.println("No MessageListener for " + c.getSimpleName());
            }
        }
    }
}
