package de.zenvano.network;

import de.zenvano.network.Network.ChannelType;
import de.zenvano.network.connector.ConnectorAdapter;
import de.zenvano.network.connector.tcp.TcpConnector;
import de.zenvano.network.connector.udp.UdpConnector;
import de.zenvano.network.listener.ClientStateListener;
import de.zenvano.network.listener.MessageListener;
import de.zenvano.network.message.ClientRegisterChannelMessage;
import de.zenvano.network.message.ClientRegisterCompletedMessage;
import de.zenvano.network.message.DisconnectMessage;
import de.zenvano.network.message.Message;
import de.zenvano.network.message.ServerInfoMessage;
import de.zenvano.network.message.ServerPingMessage;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Client Instance has 2 Types of Channels
 * 1. Channel 0 is a TCP for reliable control commands
 * 2. Channels 1 and up are for the Game Data
 *
 */
public class NetworkClient implements Client {

    private int clientServerId;
    private String serverUUID;
    private InetAddress address;
    private String host;
    private int port;

    private String version;
    private AtomicBoolean hasServerInformation = new AtomicBoolean(false);

    private AtomicInteger channelCount = new AtomicInteger();

    private ConcurrentHashMap<Integer, ConnectorAdapter> channels = new ConcurrentHashMap<>();
    private CopyOnWriteArrayList<ClientStateListener> clientStateListeners = new CopyOnWriteArrayList<>();
    private ConcurrentHashMap<Class<? extends Message>, MessageListener> listenerMappings = new ConcurrentHashMap<>();
    private AtomicBoolean connected = new AtomicBoolean(false);

    private ConcurrentHashMap<Integer, ConnectorAdapter> pendingTcpAdapters = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, ConnectorAdapter> pendingUdpAdapters = new ConcurrentHashMap<>();

    //--- Ping Metrics ---
    private short pingClientServer = 0;
    private short pingServerClient = 0;
    private short ping = 0;

    public int errorcounter = 0;

    private ConcurrentHashMap<Integer, ConnectorAdapter> reconnectingAdapters = new ConcurrentHashMap<>();

    private ConnectorAdapter defaultTcpAdapter = null;

    /**
     * Erzeugt ein Network Client Objekt.
     */
    public NetworkClient(String version) {
        System.out.println("NetworkClient version 0.6");

        this.version = version;
    }

//========================================================================================
//   CONNECT TO SERVER
//========================================================================================


    /**
     * @param host - The server domain name
     * @param port - The server connection port
     * @return true if connection is successfull. false if an error occured
     * @throws UnknownHostException
     */
    public boolean connectToServer(String host, int port) throws UnknownHostException {
        // Name resolution happens before reset(), so an UnknownHostException leaves the current
        // session untouched.
        return connectToServer(InetAddress.getByName(host), port);
    }


    @Override
    public synchronized boolean connectToServer(InetAddress address, int port) {
        // Any previous session, including pending adapters and a running UDP check thread, is torn
        // down before the new channel 0 is created.
        reset();
        this.host = address.getHostAddress();
        this.address = address;
        this.port = port;

        // Channel 0 is kept out of pendingTcpAdapters (see addChannel), so it never holds back the
        // start of the UDP check.
        ConnectorAdapter tcpAdapter = addChannel(NetworkServer.CHANNEL_TCP, port, ChannelType.TCP);
        if (tcpAdapter.start() == false) {
            onClientConnectError();
            return false;
        } else {
            if (tcpAdapter.isConnected()) {
                channels.put(tcpAdapter.getId(), tcpAdapter);
            }
        }
        // true only means the TCP connector started; connected stays false until the server info
        // handshake completes.
        return true;
    }


    public void closeConnector(int id) {
        // id must be a key in channels; an unknown id throws a NullPointerException.
        channels.get(id).getConnector().close();
    }

    public void setReconnectingAdapter(ConnectorAdapter adapter, boolean set) {
        if (set) {
            reconnectingAdapters.put(adapter.getId(), adapter);
        } else {
            reconnectingAdapters.remove(adapter.getId());
        }
    }

    public boolean isAdapterReconnecting(int id) {
        return reconnectingAdapters.get(id) != null;
    }

//========================================================================================
//   DISCONNECT
//========================================================================================


    /**
     * Terminate the connection.
     * If force = true the Connector are terminated immediately
     * If force = false a DisconnectMessage will be send and afterwards a Disconnect Thread is instantiated to wait 1000ms (then Disconnector thread will terminate connection).
     */
    @Override
    public void disconnect(final boolean force) {
        // A forced disconnect clears the connected flag first, as reset() does, so the close that
        // follows returns early; it stops the adapters but leaves the channels as they are.
        if (force == true) {
            connected.set(false);
            for (ConnectorAdapter adapter : channels.values()) {
                adapter.stop();
            }
            for (ClientStateListener listener : clientStateListeners) {
                listener.onClientDisconnect(this);
            }
        } else {
            // send() drops the message unless connected, so for an unconnected client this only
            // schedules the close.
            send(new DisconnectMessage());
            // The delay gives the DisconnectMessage time to go out before close() stops the
            // channels. As a daemon thread it does not keep the JVM alive, so an exit within that
            // second skips the close.
            Thread timer = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            timer.setDaemon(true);
            timer.start();
        }
    }


    /**
     * Reset the client network state. If the Client is connected the connection will be terminated hard.
     */
    @Override
    public void reset() {
        // Cleared first so that errors or disconnects raised by the stopping adapters return early
        // in onConnectorError and onConnectorDisconnect.
        connected.set(false);
        for (ConnectorAdapter adapter : channels.values()) {
            adapter.stop();
        }
        for (ConnectorAdapter adapter : pendingTcpAdapters.values()) {
            adapter.stop();
        }
        for (ConnectorAdapter adapter : pendingUdpAdapters.values()) {
            adapter.stop();
        }

        channels.clear();
        channelCount.set(0);

        pendingTcpAdapters.clear();
        pendingUdpAdapters.clear();

        hasServerInformation.set(false);

        // Restarts the UDP check budget for the next handshake.
        udpTimeout = 0;

        clientServerId = 0;
        errorcounter = 0;

        defaultTcpAdapter = null;

        if (udpCheckThread != null) {
            // The thread is not interrupted; it sees the flag at its next loop check, after the
            // current 300 ms sleep.
            udpCheckThread.isActive = false;
            udpCheckThread = null;
        }
    }

//========================================================================================
//   LISTENERS
//========================================================================================


    /**
     * Add a Connection Event Listener to handle connect errors, connection losses, etc.
     *
     * @param listener - The Connection Event listener to add
     */
    @Override
    public void addClientStateListener(ClientStateListener listener) {
        clientStateListeners.add(listener);
    }


    /**
     * Add a MessageListener to handle Messages with the Type of Message m.
     *
     * @param listener - The MessageListener to add
     * @param message - The Message Class to handle
     */
    @Override
    public void addMessageListener(MessageListener listener, Class<? extends Message> message) {
        // One listener per message class; adding another for the same class replaces the first.
        listenerMappings.put(message, listener);
    }


    /**
     * Handle a TCP Connector Connect Event. Starts the UDP checking once no TCP connector is pending.
     *
     * @param adapter - The Connector Instance which is connected now
     */
    public synchronized void onTcpConnectorConnect(final ConnectorAdapter adapter) {
        pendingTcpAdapters.remove(adapter.getId());
        channels.put(adapter.getId(), adapter);
        System.out.println("onConnectorConnect: " + adapter.getType().name() + " Port: " + adapter.getPort());
        System.out.println("onConnectorConnect channels.size: " + channels.size() + " channelCount: " + channelCount.get());

        // udpCheckThread stays non-null until the last UDP channel connects or reset() runs, so
        // the check thread is started only once per handshake.
        if (pendingTcpAdapters.isEmpty() && udpCheckThread == null) {
            System.out.println("Client TCP Connect Completed");
            udpCheckThread = new UdpCheckThread();
            udpCheckThread.isActive = true;
            udpCheckThread.start();
        }
    }

    /**
     * Handle a Connector Connect Event after UDP checking. The Client can now handle Messages and send Responses.
     *
     * @param adapter - The UDP Connector Instance which is connected now
     */
    public synchronized void onUdpConnectorConnect(final ConnectorAdapter adapter) {
        System.out.println("onUdpConnectorConnect " + adapter.getPort());
        pendingUdpAdapters.remove(adapter.getId());
        channels.put(adapter.getId(), adapter);
        if (pendingUdpAdapters.isEmpty()) {
            // Relies on the check thread started in onTcpConnectorConnect being set here.
            udpCheckThread.isActive = false;
            udpCheckThread = null;

            // Sent on the adapter directly because send() refuses while connected is still false;
            // connected is set only after the server has been told.
            channels.get(NetworkServer.CHANNEL_TCP).send(new ClientRegisterCompletedMessage(clientServerId));
            connected.set(true);

            for (Integer i : channels.keySet()) {
                ConnectorAdapter a = channels.get(i);
                System.out.println("ConnectorAdapter ID: " + i + "  " + a.getType() + " " + a.getPort());
            }

            for (ClientStateListener listener : clientStateListeners) {
                listener.onClientConnect(this);
            }
        }
    }


    /**
     * Handle a Connector Error like a socket error
     *
     * @param exception - The Exception which occurred
     */
    public synchronized void onConnectorError(Exception exception) {
        // Only the first failure of a connected session is handled; close() clears the flag, so
        // errors from the other channels of the same session return here.
        if (!connected.get()) {
            return;
        }
        exception.printStackTrace();

        connected.set(false);
        close();

        // close() has emptied channels, so listeners are notified here.
        if (channels.isEmpty() == true) {
            for (ClientStateListener listener : clientStateListeners) {
                listener.onClientError(this, exception);
            }
        }
    }


    /**
     * Handle a Connector Disconnect Event
     */
    public synchronized void onConnectorDisconnect() {
        // Same guard as onConnectorError: one disconnect notification per session.
        if (!connected.get()) {
            return;
        }

        connected.set(false);
        close();

        for (ClientStateListener listener : clientStateListeners) {
            listener.onClientDisconnect(this);
        }
    }


    /**
     * Handle a client timeout
     */
    @Override
    public synchronized void connectorTimeout() {
        for (ClientStateListener listener : clientStateListeners) {
            listener.onClientTimeout(this);
        }
    }

    public void onConnectorReconnect(int id) {
        for (ClientStateListener listener : clientStateListeners) {
            listener.onClientLosingConnection(this, id);
        }
    }

//========================================================================================
//   CLOSE
//========================================================================================


    /**
     * Terminate the connection instantly.
     */
    protected synchronized void close() {
        System.out.println("CLOSE");
        // Channels are cleared before reset(), so reset() does not stop these adapters a second
        // time; it still stops the pending ones.
        for (ConnectorAdapter a : channels.values()) {
            a.stop();
        }
        channels.clear();

        reset();
    }

//========================================================================================
//   SEND MESSAGES
//========================================================================================


    /**
     * Sends a Message via TCP
     */
    @Override
    public void send(Message m) {
        send(NetworkServer.CHANNEL_TCP, m);
    }


    /**
     * Send a Message via the assigned Channel
     */
    @Override
    public void send(int channel, Message m) {
        // While the handshake runs, messages are dropped with only a console line. Once connected,
        // an unknown channel id raises an Error, not an exception.
        if (connected.get() == true) {
            ConnectorAdapter adapter = channels.get(channel);
            if (adapter == null) {
                throw new Error("Channel " + channel + " not connected.");
            }
            adapter.send(m);
        } else {
            System.out.println("Client send: Client not connected!");
        }
    }

    /**
     * Send a Message via all Channels
     */
    public void broadcast(Message m) {
        // No connected check: this also sends during the handshake, to every channel already in
        // channels, channel 0 included.
        for (ConnectorAdapter adapter : channels.values()) {
            adapter.send(m);
        }
    }

    @Override
    public InetAddress getAddress() {
        return address;
    }

//========================================================================================
//   DISPATCH
//========================================================================================


    /**
     * Try to find a MessageListener that handle this Message and call the process function.
     *
     * @param m - The Message to dispatch
     */
    public void dispatch(Message m) {
        Class<? extends Message> mClass = m.getClass();

        // DisconnectMessage, ServerInfoMessage and ServerPingMessage are handled here and never
        // reach registered listeners.
        if (mClass == DisconnectMessage.class) {
            DisconnectMessage msg = (DisconnectMessage) m;
            // Listeners get onClientDisconnect from disconnect(true) before onClientKick.
            disconnect(true); // Close Connection
            for (ClientStateListener listener : clientStateListeners) {
                listener.onClientKick(this, msg.reason);
            }

        } else if (mClass == ServerInfoMessage.class) {
            ServerInfoMessage msg = (ServerInfoMessage) m;

            // Stored before any channel is created, since UdpCheckThread sends clientServerId in
            // every registration message.
            clientServerId = msg.id;
            serverUUID = msg.uuid;

            //--- REGELN ---
            // [triple] loop durch tcp ports erzeuge n client-adapter, verbinde n connectoren
            // [triple] loop durch udp ports erzeuge n client-adapter, verbinde n connectoren

            // Channel 1 is a UDP channel on the control port; ServerPingMessage replies go through
            // it.
            addChannel(NetworkServer.CHANNEL_UDP, port, ChannelType.UDP); // wichtig für ping messages

            System.out.println(Arrays.toString(msg.tcpPorts));

            // tcpPorts and udpPorts are flat (id, port) pairs and need an even length. For example
            // {2, 5001, 3, 5002} yields channel 2 on port 5001 and channel 3 on port 5002.
            for (int i = 0; i < msg.tcpPorts.length; i += 2) {
                addChannel(msg.tcpPorts[i], msg.tcpPorts[i + 1], ChannelType.TCP);
            }

            // A repeated id, including 1, replaces the earlier adapter in the pending map before
            // anything is started.
            for (int i = 0; i < msg.udpPorts.length; i += 2) {
                addChannel(msg.udpPorts[i], msg.udpPorts[i + 1], ChannelType.UDP);
            }

            // All adapters are created before any is started, so a connect event never sees a
            // pending map that is still being filled.
            for (ConnectorAdapter a : pendingTcpAdapters.values()) {
                // The first adapter that fails to start aborts the handshake; later adapters are
                // not started.
                if (a.start() == false) {
                    onClientConnectError();
                    return;
                }
            }
            for (ConnectorAdapter a : pendingUdpAdapters.values()) {
                if (a.start() == false) {
                    onClientConnectError();
                    return;
                }
            }
            // With no extra TCP channel no TCP connect event comes, so channel 0 stands for it and
            // starts the UDP check.
            if (msg.tcpPorts.length == 0) {
                onTcpConnectorConnect(defaultTcpAdapter);
            }
            hasServerInformation.set(true);

        } else if (mClass == ServerPingMessage.class) {
            // Pings arriving before the handshake completes are ignored.
            if (connected.get() == false)
                return;
            ServerPingMessage msg = (ServerPingMessage) m;
            // The same message is echoed back with the local send time filled in.
            msg.clientSendTime = System.currentTimeMillis();
            send(NetworkServer.CHANNEL_UDP, msg);

            // The stored values are those carried in this ping from the server.
            pingClientServer = msg.oldClientServerPing;
            pingServerClient = msg.oldServerClientPing;
            ping = msg.oldPing;

        } else {
            // Lookup is by exact runtime class, so a listener registered for a superclass is not
            // found; a class with no listener causes a NullPointerException.
            listenerMappings.get(mClass).messageReceived(this, m);
        }
    }

//========================================================================================
//   INTERNAL
//========================================================================================


    /**
     * Add a Channel Connector with the given type and port.
     *
     * @param port - The port which is used for the TCP or UDP Connection
     * @param type - The type can be TCP or UDP
     */
    private ConnectorAdapter addChannel(int id, int port, ChannelType type) {
        // Channels can only be added during the handshake; once connected is set this throws an
        // Error.
        if (connected.get() == true) {
            throw new Error("Add Channel not allowed after connect");
        }

        ConnectorAdapter adapter;
        if (type == ChannelType.TCP) {
            adapter = new ConnectorAdapter(this, new TcpConnector(), type, id, port);

            // Only ids other than 0 wait as pending for onTcpConnectorConnect.
            if (adapter.getId() != 0)
                pendingTcpAdapters.put(adapter.getId(), adapter);
            else
                defaultTcpAdapter = adapter;

        } else {
            adapter = new ConnectorAdapter(this, new UdpConnector(), type, id, port);
            // Every UDP channel, channel 1 included, stays pending until onUdpConnectorConnect.
            pendingUdpAdapters.put(adapter.getId(), adapter);
        }
        return adapter;
    }


    /**
     * Return the Client Version
     *
     * @return The version number
     */
    public String getVersion() {
        return version;
    }

    /**
     * Return the UUID of instantiated ServerInstance.
     *
     * @return The server UUID
     */
    public String getUUID() {
        return serverUUID;
    }


    private void onClientConnectError() {
        connected.set(false);

        for (ConnectorAdapter adapter : channels.values()) {
            adapter.stop();
        }
        channels.clear();
        for (ConnectorAdapter adapter : pendingTcpAdapters.values()) {
            adapter.stop();
        }
        for (ConnectorAdapter adapter : pendingUdpAdapters.values()) {
            adapter.stop();
        }

        for (ClientStateListener listener : clientStateListeners) {
            listener.onClientConnectError(this);
        }
    }


    //--- Getter ---

    public long getPacketsReceive() {
        // Counts cover only entries in channels; pending adapters and a session already reset
        // contribute nothing.
        long temp = 0;
        for (ConnectorAdapter adapter : channels.values()) {
            temp += adapter.getPacketsReceive();
        }
        return temp;
    }

    public long getBytesReceive() {
        long temp = 0;
        for (ConnectorAdapter adapter : channels.values()) {
            temp += adapter.getBytesReceive();
        }
        return temp;
    }


    public long getPacketsSend() {
        long temp = 0;
        for (ConnectorAdapter adapter : channels.values()) {
            temp += adapter.getPacketsSend();
        }
        return temp;
    }

    public long getBytesSend() {
        long temp = 0;
        for (ConnectorAdapter adapter : channels.values()) {
            temp += adapter.getBytesSend();
        }
        return temp;
    }


    @Override
    public boolean isConnected() {
        return connected.get();
    }


    @Override
    public int getId() {
        return clientServerId;
    }


    public short getPing() {
        return ping;
    }

    public short getClientServerPing() {
        return pingClientServer;
    }

    public short getServerClientPing() {
        return pingServerClient;
    }


    public void stopChannel(int id) {
        // id must be a key in channels; an unknown id throws a NullPointerException.
        channels.get(id).stop();
    }


    public void reconnect() {
        for (ConnectorAdapter adapter : channels.values()) {
            // The cast relies on every UDP channel holding a UdpConnector.
            if (adapter.getType() == ChannelType.UDP) {
                ((UdpConnector) adapter.getConnector()).reconnect();
            }
        }
    }

//========================================================================================
//   UDP CHECK THREAD
//========================================================================================

    private class UdpCheckThread extends Thread {
        /**
         * Milliseconds of UDP registration attempts before the handshake fails.
         */
        public int timeout = 7500;
        public boolean isActive = false;

        public UdpCheckThread() {
            setDaemon(true);
            setName("UdpCheckThread");
        }

        @Override
        public void run() {
            while (isActive) {
                try {
                    // Resent every round because UDP datagrams may be lost; only adapters not yet
                    // reported through onUdpConnectorConnect are still pending.
                    ClientRegisterChannelMessage cm = new ClientRegisterChannelMessage((byte) 1, clientServerId);
                    for (ConnectorAdapter adapter : pendingUdpAdapters.values()) {
                        adapter.send(cm);
                    }


                    Thread.sleep(300);
                    // With 300 ms steps and a 7500 ms limit, failure comes after the 26th round,
                    // at 7800 ms.
                    udpTimeout += 300;

                    if (udpTimeout > timeout) {
                        // The loop ends after onClientConnectError has notified the listeners.
                        isActive = false;
                        onClientConnectError();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private UdpCheckThread udpCheckThread;
    /**
     * Elapsed milliseconds of the current UDP check; zeroed by reset().
     */
    private int udpTimeout = 0;
}
