/*
 * Opens a Netty UDP channel from a NetworkClient to one server port for application traffic. init
 * installs only a UdpProtocolDecoder and the inner Handler; outbound messages skip the pipeline's
 * encoding and are turned into datagram payloads in sendMessage with the client's ID and this
 * channel's index. The Handler echoes the server's channel registration and every default message
 * back, and hands other messages to the client's listeners. Closing it only logs, so connection
 * loss is tracked by the TCP channels.
 */
package de.zenvano.network.client.core;

import de.zenvano.network.core.Commons;
import de.zenvano.network.core.codec.Message;
import de.zenvano.network.core.codec.UdpMessage;
import de.zenvano.network.core.codec.UdpProtocolDecoder;
import de.zenvano.network.core.codec.UdpProtocolEncoder;
import de.zenvano.network.core.message.listener.ClientStateListener;
import de.zenvano.network.session.message.ClientRegisterChannelMessage;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.concurrent.DefaultEventExecutorGroup;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientUdpChannel extends AbstractClientChannel {

    private NetworkClient client;

    private InetAddress address;
    private Channel channel;
    private ChannelHandlerContext channelContext;
    private Bootstrap bootstrap = new Bootstrap();
    private NioEventLoopGroup workerGroup = new NioEventLoopGroup();
    private DefaultEventExecutorGroup executorGroup;

    public ClientUdpChannel(NetworkClient client, InetAddress address, int port, int threadpool) {
        super(Commons.ChannelType.UDP, port);
        this.address = address;
        this.client = client;
    }

    @Override
    public boolean init() {
        // Handler runs on a 10-thread executor group, while the decoder stays on the channel's
        // event loop.
        executorGroup = new DefaultEventExecutorGroup(10);
        try {
            this.bootstrap.group(workerGroup);
            this.bootstrap.channel(NioDatagramChannel.class);
            this.bootstrap.handler(new ChannelInitializer() {
                @Override
                protected void initChannel(Channel channel) throws Exception {
                    ChannelPipeline pipeline = channel.pipeline();
                    pipeline.addLast("decoder", new UdpProtocolDecoder(false));
                    pipeline.addLast(executorGroup, "handler", new Handler());

                    ClientUdpChannel.this.channel = channel;
                }
            });

            // Connecting a datagram channel fixes its remote address, so writes need no explicit
            // recipient.
            return this.bootstrap.connect(address, port).sync().isSuccess();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The local address and port bound for the socket; valid only after init has set channel.
     */
    public InetSocketAddress getLocalSocket() {
        return ((InetSocketAddress) this.channel.localAddress());
    }

    @Override
    public void stop() {
        this.channel.disconnect();
    }

    @Override
    public void terminate() {
        try {
            this.executorGroup.shutdownGracefully();
            this.executorGroup.awaitTermination(1, TimeUnit.SECONDS);

            this.workerGroup.shutdownGracefully();
            this.workerGroup.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendMessage(Message msg) {
        try {
            // UdpProtocolEncoder.encode builds the datagram itself, tagged with the client ID and
            // this channel's index, because the pipeline has no outbound encoder.
            this.channel.writeAndFlush(UdpProtocolEncoder.encode(this.client.getID(), getIndex(), msg));
        } catch (Exception ex) {
            Logger.getLogger(ClientUdpChannel.class.getName()).log(
                    Level.SEVERE, null, ex);
        }
    }

    private class Handler extends SimpleChannelInboundHandler<UdpMessage> {

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            ClientUdpChannel.this.channelContext = ctx;
            System.out.println("Local: " + ctx.channel().localAddress());
            System.out.println("Remote: " + ctx.channel().remoteAddress());
            ctx.flush();
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            System.out.println("[ClientUdpChannel] channelInactive");
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            for (ClientStateListener listener : client.getStateListeners()) {
                listener.onClientError(client, cause instanceof Exception ? (Exception) cause : new Exception(cause));
            }
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, UdpMessage udpMsg) throws Exception {
            Message data = udpMsg.message;
            if (data.isSessionMessage()) {
                Class c = data.getClass();
                if (c == ClientRegisterChannelMessage.class) {
                    // The server's ClientRegisterChannelMessage is sent back unchanged; other
                    // session messages are dropped.
                    sendMessage(data);
                }
            } else if (data.isDefaultMessage()) {
                // Every default message is echoed unchanged, with no per-type handling as on the
                // TCP channel.
                sendMessage(data);
            } else {
                Class c = data.getClass();
                // Application messages go to the listener registered for their exact class.
                client.getMessageListener(c).messageReceived(ClientUdpChannel.this.client, data);
            }
        }

    }

}
