/*
 * Opens one Netty TCP connection from a NetworkClient to a server port and drives the client's
 * connection state from what arrives on it. init builds a pipeline of 2-byte length framing around
 * the protocol codec, with the inner Handler last and every stage on a separate executor group,
 * then blocks until the connect finishes. Handler answers the session handshake, echoes pings and
 * keepalives, acts on server disconnects and passes other messages to the client's listeners. On
 * close it either moves the client to Reconnecting or, if the client was already connecting or
 * ending, marks it Disconnected once no TCP channel is active.
 */
package de.zenvano.network.client.core;

import de.zenvano.network.core.AbstractClient;
import de.zenvano.network.core.Commons;
import de.zenvano.network.core.codec.Message;
import de.zenvano.network.core.codec.TcpProtocolDecoder;
import de.zenvano.network.core.codec.TcpProtocolEncoder;
import de.zenvano.network.core.message.DisconnectMessage;
import de.zenvano.network.core.message.KeepaliveMessage;
import de.zenvano.network.core.message.ServerInfoMessage;
import de.zenvano.network.core.message.ServerPingMessage;
import de.zenvano.network.core.message.listener.ClientStateListener;
import de.zenvano.network.session.message.ClientRegisterCompletedMessage;
import de.zenvano.network.session.message.ClientTcpCompletedMessage;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.util.concurrent.DefaultEventExecutorGroup;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

public class ClientTcpChannel extends AbstractClientChannel {

    private InetAddress address;
    private Bootstrap bootstrap = new Bootstrap();
    private NioEventLoopGroup workerGroup = new NioEventLoopGroup();
    private DefaultEventExecutorGroup executorGroup;
    /**
     * Assigned inside the pipeline initializer, so init must have run before sendMessage, stop or
     * isActive dereference it.
     */
    private Channel channel;
    /**
     * Thread count of executorGroup, which runs the pipeline stages instead of the socket's event
     * loop.
     */
    private int threadpool;
    private boolean connected = false;
    private NetworkClient client;

    public ClientTcpChannel(NetworkClient client, InetAddress address, int port, int threadpool) {
        super(Commons.ChannelType.TCP, port);
        this.address = address;
        this.threadpool = threadpool;
        this.client = client;
    }

    @Override
    public boolean init() {
        // A fresh executor group per init; terminate shuts it down together with workerGroup.
        executorGroup = new DefaultEventExecutorGroup(threadpool);
        // One Handler per channel; it reads the owning NetworkClient from this channel.
        Handler handler = new Handler(this);
        try {
            this.bootstrap.group(workerGroup);
            this.bootstrap.channel(NioSocketChannel.class);
            this.bootstrap.handler(new ChannelInitializer() {
                @Override
                protected void initChannel(Channel channel) throws Exception {
                    channel.config().setOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, Commons.ClientConnectTimeout);
                    ChannelPipeline pipeline = channel.pipeline();
                    // Inbound framing: max frame 65535 bytes, a 2-byte length at offset 0, no
                    // adjustment, and the 2 length bytes stripped. Example: bytes 00 05 followed
                    // by five payload bytes reach the decoder as just those five bytes.
                    pipeline.addLast(executorGroup, "lfbfd", new LengthFieldBasedFrameDecoder(65535, 0, 2, 0, 2));
                    pipeline.addLast(executorGroup, "decoder", new TcpProtocolDecoder(false)); 
                    // Outbound stages run from the last added backwards, so the encoder below
                    // first turns a Message into bytes and this stage then prefixes their 2-byte
                    // length, mirroring the inbound framing.
                    pipeline.addLast(executorGroup, "lfp", new LengthFieldPrepender(2));
                    pipeline.addLast(executorGroup, "encoder", new TcpProtocolEncoder(false));
                    pipeline.addLast(executorGroup, "handler", handler);
                    
                    // The initializer runs when connect registers the socket, which is how the
                    // channel field gets set.
                    ClientTcpChannel.this.channel = channel;
                    System.out.println("SET Channel");
                }
            });
            connected = false;
            // sync waits for the connect; a failed connect makes sync throw, so the catch below
            // returns false.
            return this.bootstrap.connect(address, port).sync().isSuccess();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return false;
    }
    
    @Override
    public void sendMessage(Message msg) {
        // The message passes through the encoder and length prepender before reaching the socket.
        this.channel.writeAndFlush(msg);
    }

    @Override
    public void stop() {
        // Closing the socket fires Handler.channelInactive; the executor and worker groups stay
        // alive until terminate.
        this.channel.disconnect();
        connected = false;
    }

    @Override
    public void terminate() {
        try {
            // The executor group is shut down before the event loop group, each waited on for up
            // to one second.
            this.executorGroup.shutdownGracefully();
            this.executorGroup.awaitTermination(1, TimeUnit.SECONDS);
            this.workerGroup.shutdownGracefully();
            this.workerGroup.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();         
        }
    }

    public boolean isActive() {
        return this.channel.isActive();
    }

    /**
     * Routes inbound messages by kind and turns connection loss into client state changes and
     * listener callbacks.
     */
    private class Handler extends SimpleChannelInboundHandler<Message> {

        private ClientTcpChannel clientChannel;
        private NetworkClient client;

        public Handler(ClientTcpChannel clientChannel) {
            this.clientChannel = clientChannel;
            this.client = clientChannel.client;
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            System.out.println("NEW Server Connection from:" + ctx.channel().remoteAddress());
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // Any other state, such as Connected, means the drop was unexpected: the client goes
            // to Reconnecting so NetworkClient.update retries, and listeners get this channel's
            // port.
            if (this.client.getClientState() != AbstractClient.ClientStates.Connecting
                    && this.client.getClientState() != AbstractClient.ClientStates.ConnectingUdp
                    && this.client.getClientState() != AbstractClient.ClientStates.Disconnecting
                    && this.client.getClientState() != AbstractClient.ClientStates.Disconnected) {
                this.client.setClientState(AbstractClient.ClientStates.Reconnecting);
                for (ClientStateListener listener : client.getStateListeners()) {
                    listener.onClientLosingConnection(client, port);
                }

            } else {
                System.out.println("ClientTcpChannel channelInactive");
                // Reached while connecting or disconnecting, when a closed channel is expected
                // rather than a fault.
                this.clientChannel.stop();

                // The client is only declared Disconnected once no TCP channel is still active.
                // The last channel to close sends the single onClientDisconnect; channels closing
                // at once check and set the state under the client's lock.
                synchronized (this.client) {
                    if (this.client.getClientState() != AbstractClient.ClientStates.Disconnected) {
                        for (AbstractClientChannel channel : this.client.getChannels()) {
                            if (channel instanceof ClientTcpChannel && ((ClientTcpChannel) channel).isActive()) {
                                return;
                            }
                        }
                        this.client.setClientState(AbstractClient.ClientStates.Disconnected);

                        for (ClientStateListener listener : this.client.getStateListeners()) {
                            listener.onClientDisconnect(this.client);
                        }
                        // The handler given to disconnect runs once and is cleared so a later
                        // disconnect cannot run it again.
                        if (this.client.disconnectHandler != null) {
                            this.client.disconnectHandler.run();
                            this.client.disconnectHandler = null;
                        }
                    }
                }
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            for (ClientStateListener listener : this.client.getStateListeners()) {
                // Throwables that are not Exceptions, such as Errors, are wrapped so listeners
                // always receive an Exception.
                listener.onClientError(this.client, cause instanceof Exception ? (Exception) cause : new Exception(cause));
            }
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Message data) throws Exception {
            if (data.isSessionMessage()) {
                System.out.println("[Client] Received SessionMessage TYPE: " + data.getClass().getSimpleName());
                Class c = data.getClass();
                if (c == ServerInfoMessage.class) {
                    ServerInfoMessage msg = (ServerInfoMessage) data;
                    // The server's id stored here is what ClientRegisterChannelMessage and the UDP
                    // encoder send back.
                    this.client.setServerInformation(msg.uuid, msg.id);

                    for (ServerInfoMessage.Port port : msg.ports) {
                        // Each announced port becomes another client channel at its global index,
                        // opened and registered in NetworkClient.addChannel.
                        this.client.addChannel(port.globalIndex, port.typeIndex, port.type, port.port);
                    }
                } else if (c == ClientRegisterCompletedMessage.class) {
                    // Registration completes either the first connect (Connecting when the server
                    // has no UDP channel) or a reconnect. In any other state the message is ignored.
                    if (this.client.getClientState() == AbstractClient.ClientStates.ConnectingUdp
                            || this.client.getClientState() == AbstractClient.ClientStates.Connecting) {
                        this.client.setClientState(AbstractClient.ClientStates.Connected);
                        for (ClientStateListener listener : this.client.getStateListeners()) {
                            listener.onClientConnect(this.client);
                        }
                    } else if (this.client.getClientState() == AbstractClient.ClientStates.Reconnecting) {
                        this.client.setClientState(AbstractClient.ClientStates.Connected);
                        this.client.resetReconnectTries();
                        for (ClientStateListener listener : this.client.getStateListeners()) {
                            listener.onClientReconnected(this.client);
                        }
                    }
                      
                } else if (c == ClientTcpCompletedMessage.class) {
                    // From ConnectingUdp, NetworkClient.update resends the UDP registration every
                    // second until a ClientRegisterCompletedMessage arrives.
                    this.client.setClientState(AbstractClient.ClientStates.ConnectingUdp);
                }
            } else if (data.isDefaultMessage()) {
                Class c = data.getClass();
                if (c == ServerPingMessage.class) {
                    ServerPingMessage msg = (ServerPingMessage) data;
                    // The ping is stamped with the client's send time and returned as the same
                    // object on the default TCP channel.
                    msg.clientSendTime = System.currentTimeMillis();
                    this.client.sendMessage(Commons.DefaulTCPChannel, data);
                } else if (c == KeepaliveMessage.class) {
                    // Keepalives are echoed on the channel index they arrived on.
                    this.client.sendMessage(this.clientChannel.getIndex(), data);
                } else if (c == DisconnectMessage.class) {
                    DisconnectMessage msg = (DisconnectMessage) data;
                    // Setting Disconnecting first makes channels closed by the server take the
                    // disconnect branch of channelInactive instead of reconnecting.
                    this.client.setClientState(AbstractClient.ClientStates.Disconnecting);

                    // A null or empty reason is treated as a plain close, with no kick
                    // notification.
                    if (msg.reason != null && !msg.reason.equals("")) {
                        for (ClientStateListener listener : this.client.getStateListeners()) {
                            listener.onClientKick(this.client, msg.reason);
                        }
                    }
                    this.client.disconnect();
                }
            } else {
                Class c = data.getClass();
                // Application messages go to the listener registered for their exact class.
                this.client.getMessageListener(c).messageReceived(this.client, data);
            }
        }
    }
}
