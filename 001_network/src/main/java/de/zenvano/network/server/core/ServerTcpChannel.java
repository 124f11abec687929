/*
 * Netty-based TCP listener for one port. The constructor prepares a one-thread acceptor group and
 * a worker group sized by threadCount. init builds a pipeline for each accepted connection: a
 * two-byte length prefix frames the messages, protocol codecs decode and encode them, and a
 * TcpSessionHandler receives them. init then binds and waits for the bind. Decoded messages reach
 * onMessageReceived, which looks up the server's listener for the message class. stop closes the
 * bound channel and shuts down the acceptor, worker and codec executor groups.
 */
package de.zenvano.network.server.core;

import de.zenvano.network.core.AbstractConnection;
import de.zenvano.network.core.Commons;
import de.zenvano.network.core.codec.Message;
import de.zenvano.network.core.codec.TcpProtocolDecoder;
import de.zenvano.network.core.codec.TcpProtocolEncoder;
import de.zenvano.network.core.message.listener.MessageListener;
import de.zenvano.network.server.session.TcpSessionHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetSocketAddress;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerTcpChannel extends AbstractServerChannel {

    private final ThreadFactory threadFactory;
    protected final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private final NioEventLoopGroup serverGroup;
    private final NioEventLoopGroup workerGroup;
    private final ServerBootstrap bootstrap = new ServerBootstrap();
    private ChannelFuture future;
    private DefaultEventExecutorGroup executorGroup;
    private InetSocketAddress address;
    /**
     * Used twice: once to size the worker event loop group and again, in init, to size the
     * executor group that runs the pipeline handlers.
     */
    private int threadCount = 0;
    private NetworkServer server;

    public ServerTcpChannel(NetworkServer server, InetSocketAddress address, int threadCount) {
        super(Commons.ChannelType.TCP, address.getPort());
        this.address = address;
        this.threadCount = threadCount;
        //Names
        this.threadFactory = new DefaultThreadFactory("ServerTcpChannel [" + this.port + "] ");
        this.workerGroup = new NioEventLoopGroup(threadCount, threadFactory);
        // One thread accepts connections on the single bound socket, and the accepted channels are
        // served by workerGroup.
        this.serverGroup = new NioEventLoopGroup(1, threadFactory);
        this.server = server;
    }

    @Override
    public void stop() {
        try {
            //Close channel
            this.future.channel().close();
            //Shutdown
            this.workerGroup.shutdownGracefully();
            this.serverGroup.shutdownGracefully();
            this.executorGroup.shutdownGracefully();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The pipeline handlers run on a separate DefaultEventExecutorGroup, created anew on each
     * call, so decoding and session handling stay off the I/O worker threads. The bind is awaited
     * with sync, so this method returns only after binding has finished.
     */
    @Override
    public boolean init() {
        //DefaultEventExecutorGroup for Codecs
        executorGroup = new DefaultEventExecutorGroup(threadCount);
        //Cfg and bind
        try {
            // Set the EventLoopGroup for the ServerBootstrap
            bootstrap.group(serverGroup, workerGroup);
            // The channel type to accept connections
            bootstrap.channel(NioServerSocketChannel.class);
            // Create a ChannelInitializer which is used to setup the ChannelPipeline of a Channel
            bootstrap.childHandler(new ChannelInitializer() {
                @Override
                protected void initChannel(Channel channel) throws Exception {
                    // Inbound frames are cut by a 2-byte length field at offset 0, up to 65535
                    // bytes, and the field is stripped before decoding. Outbound,
                    // LengthFieldPrepender(2) writes the matching prefix. Example: a 300-byte
                    // encoded message goes out as 2 bytes holding 300, followed by the 300 bytes.
                    // ChannelInitializer runs once per accepted channel, so each connection gets
                    // its own handler instances.
                    ChannelPipeline pipeline = channel.pipeline();
                    // Create a LengthFieldBasedFrameDecoder HandlerName.
                    pipeline.addLast(executorGroup, "lfbfd", new LengthFieldBasedFrameDecoder(65535, 0, 2, 0, 2));
                    // Create a Decoder HandlerName
                    pipeline.addLast(executorGroup, "decoder", new TcpProtocolDecoder(true));
                    // Create a LengthFieldPrepender HandlerName
                    pipeline.addLast(executorGroup, "lfp", new LengthFieldPrepender(2));
                    // Create a Encoder HandlerName
                    pipeline.addLast(executorGroup, "encoder", new TcpProtocolEncoder(true));
                    // Create our ServerHandler which will take care that new Connections get accepted and removed
                    // as well as new messages processed
                    pipeline.addLast(executorGroup, "handler", new TcpSessionHandler(server, port, ServerTcpChannel.this));
                }
            });
            // Start the server.
            future = bootstrap.bind(address).sync();
            // This line is reached after sync has returned, and the future's success flag becomes
            // the result of init.
            return future.isSuccess();
        } catch (InterruptedException ex) {
            // An interrupt while waiting for the bind is logged and reported as a failed init.
            Logger.getLogger(ServerTcpChannel.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    @Override
    public void onMessageReceived(Message data, AbstractConnection connection) {
        // The message's runtime class is the key for looking up the server's listener. Messages
        // with a null connection are dropped, and a class with no listener is only printed.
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
