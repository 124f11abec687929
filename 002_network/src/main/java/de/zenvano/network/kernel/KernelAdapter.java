/*
 * Runs as a daemon thread that takes events queued by its Kernel and runs each read RawPacket on a
 * fixed thread pool. dispatch handles ping, registration, reconnect and disconnect messages
 * directly against the NetworkServer, and passes every other message to the MessageListener
 * registered for its class. The constructor registers the adapter with the kernel. startUp must
 * then initialize the kernel and start the loop, and terminate wakes the loop so that it can stop.
 * A MessageProtocol is kept per endpoint only on reliable channels, and it is dropped when the
 * endpoint's close is processed.
 */
package de.zenvano.network.kernel;

import de.zenvano.network.NetworkServer;
import de.zenvano.network.base.Connection;
import de.zenvano.network.base.HostedConnection;
import de.zenvano.network.base.MessageProtocol;
import de.zenvano.network.kernel.udp.NamedThreadFactory;
import de.zenvano.network.listener.MessageListener;
import de.zenvano.network.message.ChannelReconnectMessage;
import de.zenvano.network.message.ClientRegisterChannelMessage;
import de.zenvano.network.message.ClientRegisterCompletedMessage;
import de.zenvano.network.message.ClientRegisterMessage;
import de.zenvano.network.message.DisconnectMessage;
import de.zenvano.network.message.Message;
import de.zenvano.network.message.RawPacket;
import de.zenvano.network.message.ServerPingMessage;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KernelAdapter extends Thread {

    /**
     * READ means a raw packet may be waiting, and CLOSE means an endpoint may be waiting in the
     * kernel's pendingCloseEvents; WRITE and WAKEUP only wake the loop.
     */
    public enum Events {
        READ,
        WRITE,
        CLOSE,
        WAKEUP
    }

    public NetworkServer server;
    public ThreadPoolExecutor dispatcher;


    /**
     * run loops only while this is true; terminate clears it.
     */
    protected AtomicBoolean active = new AtomicBoolean(true);

    private Kernel kernel;
    private boolean reliable;

    /**
     * Holds per-endpoint protocol state for reliable channels only; entries leave through
     * connectionClosed or removeMessageProtocol.
     */
    private ConcurrentHashMap<Endpoint, MessageProtocol> messageProtocols = new ConcurrentHashMap<Endpoint, MessageProtocol>();

    /**
     * Unbounded, so add never blocks the kernel; run blocks in take until an event arrives.
     */
    private LinkedBlockingQueue<Events> eventsPending = new LinkedBlockingQueue<Events>();


    private static final Logger logger = Logger.getLogger(KernelAdapter.class.getName());

    /**
     * threadCount sets both the core and the maximum pool size, and newFixedThreadPool rejects
     * zero or a negative count.
     */
    public KernelAdapter(final NetworkServer server, final Kernel kernel, final boolean reliable, int threadCount) {

        this.server = server;
        this.kernel = kernel;
        this.reliable = reliable;


        this.kernel.setAdapter(this);

        setDaemon(true);

        // The name is set before the pool is built because toString includes the thread name,
        // which then labels the dispatcher threads.
        setName("KernelAdapter: " + kernel.getName());

        dispatcher = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadCount, new NamedThreadFactory(toString() + "-dispatcher"));

        System.out.println("ThreadPoolSize " + kernel.getAddress().getPort() + " " + (reliable ? "TCP" : "UDP") + ": " + dispatcher.getMaximumPoolSize() + " (" + threadCount + ")");

    }


    public boolean isReliable() {
        return reliable;
    }


    public InetSocketAddress getKernelAddress() {

        return kernel.getAddress();
    }


    protected void connectionClosed(Endpoint endpoint) {

        messageProtocols.remove(endpoint);
        server.removeClient(endpoint);

    }


    public MessageProtocol getMessageProtocol(Endpoint endpoint) {

        // Unreliable channels get a new protocol on every call, so nothing carries over between
        // datagrams.
        if (!reliable) return new MessageProtocol();
        MessageProtocol result = messageProtocols.get(endpoint);
        // The protocol is created on first use and the same instance is returned for that endpoint
        // afterwards.
        if (result == null) {
            result = new MessageProtocol();
            messageProtocols.put(endpoint, result);
        }
        return result;
    }


    public void removeMessageProtocol(Endpoint endpoint) {

        messageProtocols.remove(endpoint);

    }


    /**
     * Built-in messages are matched by exact class and return once handled; only other messages
     * need an existing HostedConnection and a listener.
     */
    public void dispatch(final Endpoint endpoint, Message message) {

        Class<? extends Message> messageclass = message.getClass();

        // DEFAULT MESSAGES
        if (message.isDefaultMessage()) {

            if (messageclass == ServerPingMessage.class) {

                HostedConnection source = server.getConnection(endpoint);

                // A ping from an endpoint with no connection is dropped.
                if (source != null) source.calcPing((ServerPingMessage) message);

                return;

            } else if (messageclass == ClientRegisterMessage.class) {

                System.out.println("dispatch: ClientRegisterMessage");

                // Passing this adapter lets the server tell which channel the endpoint arrived on.
                server.registerClient(this, endpoint, (ClientRegisterMessage) message);

                return;

            } else if (messageclass == ClientRegisterChannelMessage.class) {

                System.out.println("dispatch: ClientRegisterChannelMessage " + kernel.getType().name() + "  Port:" + kernel.getAddress().getPort());

                server.registerClientChannel(this, endpoint, (ClientRegisterChannelMessage) message);

                return;

            } else if (messageclass == DisconnectMessage.class) {

                System.out.println("Server DisconnectMessage");

                HostedConnection source = server.getConnection(endpoint);

                if (source != null) source.closeConnection(true);

                return;

            } else if (messageclass == ChannelReconnectMessage.class) {

                System.out.println("ChannelReconnectMessage Port " + kernel.getAddress().getPort());

                ChannelReconnectMessage m = (ChannelReconnectMessage) message;

                HostedConnection source = null;

                if (source != null) {


                    System.out.println("source.setChannel (Port " + kernel.getAddress().getPort() + ")");


                    Endpoint end = source.getEndpoint(server.getChannel(this));

                    int channel = server.getChannel(this);


                    source.setChannel(channel, endpoint);

                    endpoint.setHostedConnection(source);

                    source.setReconnectingChannel(kernel, false);


                    server.replaceEndpointConnection(end, endpoint);
                    endpoint.setReady(true);


                    source.onReconnect(channel);

                } else {

                    // The connection is found by the uuid in the message; its endpoint for this
                    // adapter's channel is replaced, and the old endpoint is closed only after the
                    // server mapping points to the new one.
                    source = server.getConnection(m.uuid);

                    System.out.println(source);


                    if (source != null) {

                        Endpoint end = source.getEndpoint(server.getChannel(this));


                        source.setChannel(server.getChannel(this), endpoint);

                        endpoint.setHostedConnection(source);


                        server.replaceEndpointConnection(end, endpoint);

                        end.close(true);

                        logger.log(Level.INFO, "Replaced HostedConnection endpoint (Port {0})", kernel.getAddress().getPort());


                    } else {

                        logger.log(Level.WARNING, "Recieved ChannelReconnectMessage (Port {0}) from unpending endpoint: {1}  message: {2}", new Object[]{kernel.getAddress().getPort(), endpoint.getId(), messageclass.getName()});

                        // An unknown uuid closes the new endpoint instead.
                        endpoint.close(true);

                    }

                }

                return;

            } else if (messageclass == ClientRegisterCompletedMessage.class) {

                ClientRegisterCompletedMessage m = (ClientRegisterCompletedMessage) message;

                // Only connections still pending registration are completed; checkEndpoints
                // decides between completing and closing the whole connection.
                HostedConnection source = server.getPendingConnection(m.id);

                if (source != null) {

                    if (source.checkEndpoints()) {

                        server.onClientConnectCompleted(source, m.id);

                    } else {

                        source.closeConnection(true);

                    }

                } else {

                    logger.log(Level.WARNING, "Recieved ClientRegisterCompletedMessage from unpending endpoint: {0}  message: {1}", new Object[]{endpoint.getId(), messageclass.getName()});

                }

                return;

            }

        }


        try {

            HostedConnection source = server.getConnection(endpoint);

            if (source == null) {

                // On UDP, datagrams from unknown endpoints are dropped silently; only reliable
                // channels log them.
                if (reliable) {

                    logger.log(Level.WARNING, "Recieved message from unconnected endpoint: {0}  message: {1}", new Object[]{endpoint.getId(), messageclass.getName()});

                }

                return;
            }

            MessageListener listener = server.getMessageListener(messageclass);

            if (listener == null) {

                logger.log(Level.WARNING, "No message listener found for message: {0}", messageclass.getName());

                return;
            }

            // Any exception from the listener is caught below and printed, so it does not reach
            // the caller.
            listener.messageReceived(source, message);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void startUp() {

        try {

            // The kernel is initialized before the thread starts, so the loop never reads from an
            // unbound kernel; any failure ends the JVM with status 0.
            kernel.initialize();

            active.set(true);

            start();

        } catch (Exception e) {

            e.printStackTrace();

            System.exit(0);
        }
    }


    public void terminate() throws Exception {

        active.set(false);

        // Clearing first and then adding WAKEUP makes a thread blocked in take return at once and
        // see that active is false.
        eventsPending.clear();

        eventsPending.add(Events.WAKEUP);

        kernel.terminate();

    }


    public void addAdapterEvent(Events event) {


        eventsPending.add(event);


    }


    public void broadcast(Connection exclusion, ByteBuffer data) {

        kernel.broadcast(exclusion, data);

    }


    @Override
    public void run() {

        while (active.get()) {

            try {

                switch (eventsPending.take()) {

                    case READ:

                        RawPacket raw = kernel.read();

                        // This only reports a backlog: more than 10 packets still queued after
                        // this read.
                        if (kernel.getRawPacketsCount() > 10) {
                            System.out.println(toString() + " RawPacktes >10:" + kernel.getRawPacketsCount());
                        }

                        if (raw != null) {
                            dispatcher.execute(raw);
                            // A READ that found a packet skips the close handling below; an empty
                            // READ falls through to it, just like CLOSE.
                            continue;
                        }

                        break;

                    case CLOSE:

                        break;

                    default:
                        // WRITE and WAKEUP events only wake the loop up
                        continue;
                }

                // An empty READ or a CLOSE event handles one pending close
                Endpoint endpoint = kernel.pendingCloseEvents.poll();


                if (endpoint != null) connectionClosed(endpoint);

            } catch (Exception e) {

                // Exceptions raised while terminating end the loop quietly; otherwise the loop
                // prints them and goes on.
                if (!active.get()) break;
                e.printStackTrace();

            }
        }
    }
}
