/*
 * Owns the server's TCP and UDP listening channels, tracks connections that are still pending,
 * maps Netty handler contexts to TCP endpoints, and passes session events through a blocking queue
 * to a SessionQueueThread. Channels can only be added while the server is unlocked. start locks
 * it, clears the shared maps and the queue, starts the queue consumer, assigns per-type indexes,
 * builds the port list for ServerInfoMessage and binds each channel. onUpdate runs on a throttled
 * timer: it drops pending connections older than 2.5 seconds and closes authenticated ones stuck
 * in Disconnecting or Reconnecting.
 */
package de.zenvano.network.server.core;

import de.zenvano.network.core.AbstractConnection;
import de.zenvano.network.core.AbstractServer;
import de.zenvano.network.core.Commons;
import de.zenvano.network.core.codec.Message;
import de.zenvano.network.core.message.ServerInfoMessage;
import de.zenvano.network.server.session.ClientConnection;
import de.zenvano.network.server.session.SessionQueueThread;
import de.zenvano.network.session.endpoints.TcpEndpoint;
import de.zenvano.network.session.events.SessionEvent;

import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkServer extends AbstractServer {

    public final String version;
    /**
     * Host address for remote connections
     */
    private InetSocketAddress address;
    /**
     * Passed to every channel to size its worker event loop group; the constructor overwrites this
     * default of 10.
     */
    private int threadCount = 10;
    /**
     * Filled by start with every channel except the default TCP one; it stays null until start
     * runs.
     */
    public ServerInfoMessage.Port[] ports;
    private SessionQueueThread sessionQueueThread;
    /**
     * Sum of the tpf values passed to onUpdate, set back to zero each time it passes
     * Commons.UpdateTimer.
     */
    private float updateTimer = 0f;
    private float updateTimerSeconds = 0f;
    /**
     * <ID, Connection>
     */
    private final ConcurrentHashMap<Integer, ClientConnection> pendingConnections = new ConcurrentHashMap(10, .9f, 2);
    /**
     * <CTX, Endpoint>
     */
    private final ConcurrentHashMap<ChannelHandlerContext, TcpEndpoint> ctxToEndpoint = new ConcurrentHashMap(50, .9f, 10);
    /**
     * Unbounded queue. addSessionEvent can fill it from any thread, and takeSessionEvent drains
     * it, blocking until an event arrives.
     */
    private final LinkedBlockingQueue<SessionEvent> sessionQueue = new LinkedBlockingQueue();

    public static final Logger logger = Logger.getLogger("JIW-Network");

    /**
     * The default TCP channel is created here on the address's own port, which is how start
     * recognises it and leaves it out of the port list.
     */
    public NetworkServer(String version, InetSocketAddress address, int threadCount) {
        this.threadCount = threadCount;
        this.address = address;
        this.version = version;
        //Default TCP
        addChannel(Commons.ChannelType.TCP, address.getPort());
    }

    public void addPendingConnection(int id, ClientConnection connection) {
        pendingConnections.put(id, connection);
    }

    public void removePendingConnection(int id) {
        pendingConnections.remove(id);
    }

    public ClientConnection getPendingConnection(int id) {
        return pendingConnections.get(id);
    }

    public Collection<ClientConnection> getPendingConnections() {
        return pendingConnections.values();
    }

    public void addTcpEndpoint(ChannelHandlerContext ctx, TcpEndpoint endPoint) {
        ctxToEndpoint.put(ctx, endPoint);
    }

    public TcpEndpoint removeTcpEndPoint(ChannelHandlerContext ctx) {
        return ctxToEndpoint.remove(ctx);
    }

    public TcpEndpoint getTcpEndpoint(ChannelHandlerContext ctx) {
        return ctxToEndpoint.get(ctx);
    }

    public Collection<TcpEndpoint> getTcpEndpoints() {
        return ctxToEndpoint.values();
    }

    public SessionEvent takeSessionEvent() throws InterruptedException {
        return sessionQueue.take();
    }

    public void addSessionEvent(SessionEvent event) {
        sessionQueue.add(event);
    }

    @Override
    public int addChannel(Commons.ChannelType type, int port) {
        // Once start has locked the server, new channels are refused with -1 instead of getting an
        // index.
        if (isLocked()) {
            return -1;
        }
        int index;
        if (type == Commons.ChannelType.TCP) {
            // Every channel binds the host of the server address, combined with its own port.
            InetSocketAddress inetSocketAddress = new InetSocketAddress(address.getAddress(), port);
            AbstractServerChannel channel = new ServerTcpChannel(this, inetSocketAddress, threadCount);
            index = addTcpChannel(channel);
        } else {
            InetSocketAddress inetSocketAddress = new InetSocketAddress(address.getAddress(), port);
            AbstractServerChannel channel = new ServerUdpChannel(this, inetSocketAddress, threadCount);
            index = addUdpChannel(channel);
        }
        logger.log(Level.INFO, "[NetworkServer] Add channel Port:{0} Type:{1} Index:{2}", new Object[]{port, type, index});
        return index;
    }

    @Override
    public void start() {
        //Lock immidiatly
        setLocked(true);
        //Clear
        pendingConnections.clear();
        // Leftovers from an earlier run are dropped before the consumer thread and the channels
        // start.
        ctxToEndpoint.clear();
        sessionQueue.clear();
        //Start session queue thread
        sessionQueueThread = new SessionQueueThread(this);
        // The queue consumer starts before any channel binds, so events from the first connections
        // already have a reader.
        sessionQueueThread.start();
        //Collect server info
        ports = new ServerInfoMessage.Port[channels.size() - 1];
        //Tmp value
        int tcp = 0, udp = 0, index = 0;
        // The array has channels.size() - 1 slots because one entry, the default TCP channel, is
        // skipped. Example: default TCP on 5000, TCP on 5001 and UDP on 5000 make three channels
        // and two entries, 5001/TCP and 5000/UDP. The UDP channel shares the default port and is
        // still listed through the else-if branch.
        for (AbstractServerChannel channel : channels) {
            //Set type index
            if (channel.getChannelType() == Commons.ChannelType.TCP) {
                // TCP and UDP counters are separate, so typeIndex starts at 0 within each type and
                // follows the order in which channels are iterated.
                channel.setTypeIndex(tcp);
                tcp++;
            } else {
                channel.setTypeIndex(udp);
                udp++;
            }
            //Every channel except the default TCP one is listed
            if (channel.getPort() != address.getPort()) {
                ports[index] = new ServerInfoMessage.Port(channel.getPort(), channel.getGlobalIndex(), channel.getTypeIndex(), channel.getChannelType());
                index++;
            } else if (channel.getChannelType() == Commons.ChannelType.UDP) {
                ports[index] = new ServerInfoMessage.Port(channel.getPort(), channel.getGlobalIndex(), channel.getTypeIndex(), channel.getChannelType());
                index++;
            }
            //Start the channel
            channel.init();
        }
    }

    @Override
    protected void onUpdate(float tpf) {
        this.updateTimer += tpf;
        //run once the accumulated tpf exceeds 10
        if (updateTimer > Commons.UpdateTimer) {
            // The timer is reset to zero rather than reduced by the threshold, so any overshoot is
            // dropped.
            updateTimer = 0f;
            /**
             * Update client states.
             */
            long timestamp = System.currentTimeMillis();
            //Check for timeouted connections [Pending]
            for (AbstractConnection conn : getPendingConnections()) {
                // A pending connection gets 2500 ms after its last state change. For example, a
                // change at t=10000 means removal and disconnect from t=12500 on. The
                // ConcurrentHashMap values view lets this loop remove entries while it iterates.
                if (timestamp >= conn.getlastStateChange() + 2500) {
                    removePendingConnection(conn.getID());
                    conn.disconnect("", true);
                }
            }
            //Check for timeouted connections [Authenticated]
            for (AbstractConnection conn : getConnections()) {
                //Client want's to disconnect, but not send DC message.
                if (conn.getState() == AbstractConnection.ClientStates.Disconnecting) {
                    // Disconnecting is the state dispatchTCP sets when a DisconnectMessage
                    // arrives. After Commons.ClientDisconnectingTimeout ms in that state, the
                    // connection is closed by force.
                    if (timestamp >= conn.getlastStateChange() + Commons.ClientDisconnectingTimeout) {
                        conn.disconnect("", true);
                    }
                } else if (conn.getState() == AbstractConnection.ClientStates.Reconnecting) {
                    if (timestamp >= conn.getlastStateChange() + Commons.ClientReconnectingTimeout) {
                        // Only the Reconnecting case reports a timeout to listeners before it
                        // disconnects. Connections in any other state are left alone.
                        triggerClientTimeout(conn);
                        conn.disconnect("", true);
                    }
                    //Or normal, no timeout.
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Mirrors the clearing in start and stops the queue consumer. The null check covers a stop
        // that comes before any start.
        this.pendingConnections.clear();
        this.ctxToEndpoint.clear();
        this.sessionQueue.clear();
        if (this.sessionQueueThread != null) {
            this.sessionQueueThread.terminate();
        }
    }

    @Override
    public void broadcast(int channel, AbstractConnection exclusion, Message msg) {
        // The try wraps each send, so an exception from one send skips no other recipient.
        for (AbstractConnection conn : getConnections()) {
            try {
                // The comparison is by identity, so only that exact connection object is skipped;
                // a null exclusion skips no one.
                if (exclusion == conn) {
                    continue;
                }
                conn.sendMessage(channel, msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
