package de.zenvano.network.connector;

import de.zenvano.network.Network;
import de.zenvano.network.NetworkClient;
import de.zenvano.network.NetworkServer;
import de.zenvano.network.base.MessageProtocol;
import de.zenvano.network.message.ClientRegisterChannelMessage;
import de.zenvano.network.message.ClientRegisterMessage;
import de.zenvano.network.message.Message;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectorAdapter {

    private ConnectorReadThread readThread;
    private ConnectorWriteThread writeThread;

    private Connector connector;
    private NetworkClient client;
    private Network.ChannelType type;
    private boolean reliable = false;
    private int channelId;
    private int port;

    /**
     * if connector was started
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private volatile long bytesSend = 0;
    private volatile long bytesReceive = 0;
    private volatile long packetsSend = 0;
    private volatile long packetsReceive = 0;

    /**
     * Only TCP channels count as reliable. The connector is linked back to this adapter, so each
     * connector serves one adapter.
     */
    public ConnectorAdapter(NetworkClient client, Connector connector, Network.ChannelType type, int channelId, int port) {
        this.type = type;
        this.connector = connector;
        this.connector.setAdapter(this);
        this.channelId = channelId;
        this.port = port;
        this.client = client;

        if (type == Network.ChannelType.TCP)
            this.reliable = true;

        // Both threads are created here but only started in start(), after the register message
        // has been written.
        this.readThread = new ConnectorReadThread(this, connector);
        this.writeThread = new ConnectorWriteThread(this, connector);
    }

    /**
     * Amount of received bytes
     */
    public long getBytesReceive() {
        return this.bytesReceive;
    }

    /**
     * Amount of packets received
     */
    public long getPacketsReceive() {
        return this.packetsReceive;
    }

    /**
     * Amount of send bytes
     */
    public long getBytesSend() {
        return this.bytesSend;
    }

    /**
     * Amount of sent packets
     */
    public long getPacketsSend() {
        return this.packetsSend;
    }

    /**
     * Returns false when the connector fails to start, or when the register message cannot be
     * written; the connector is then closed again. The register message is written directly on
     * the connector before the write thread runs, so it goes out ahead of any queued message.
     */
    public boolean start() {

        if (!this.connector.start(this.client.getAddress(), this.port))
            return false;

        try {

            /** Channel 0 initialization has to be done for UDP and TCP */
            if (this.channelId == NetworkServer.CHANNEL_TCP) {

                /** Register Message */
                ClientRegisterMessage registerMessage = new ClientRegisterMessage();
                registerMessage.version = this.client.getVersion();

                ByteBuffer buffer = MessageProtocol.messageToBuffer(registerMessage, Network.sharedBuffer.get());
                this.bytesSend += buffer.capacity();
                this.packetsSend++;
                this.connector.write(buffer);

            } else {
                /** Only for TCP, register the channel with the client id */
                if (this.reliable) {

                    System.out.println("SEND ClientRegisterChannelMessage");

                    ClientRegisterChannelMessage registerChannel = new ClientRegisterChannelMessage();
                    registerChannel.id = this.client.getId();
                    ByteBuffer buffer = MessageProtocol.messageToBuffer(registerChannel, Network.sharedBuffer.get());
                    this.bytesSend += buffer.capacity();
                    this.packetsSend++;
                    this.connector.write(buffer);

                }
            }

            this.readThread.open();
            this.writeThread.open();
            // isRunning is set only after both threads have started. Until then isConnected
            // reports false and stop does nothing.
            this.isRunning.set(true);

        } catch (Exception e) {
            e.printStackTrace();
            this.connector.close();
            return false;
        }

        return true;
    }

    /**
     * If this ConnectorAdapter is TCP or UDP. This is decided by the received type in the constructor.
     * 
     * @return if TCP
     */
    public boolean isReliable() {
        return this.reliable;
    }

    public boolean isConnected() {
        return this.isRunning.get() && this.connector.isConnected();
    }

    /**
     * Returns the channel id.
     * 
     * @return channelId
     */
    public int getId() {
        return this.channelId;
    }

    public Network.ChannelType getType() {
        return this.type;
    }

    /**
     * The message is queued for the write thread, so send returns before the bytes reach the
     * connector. The counters are updated when the message is queued.
     */
    public void send(Message m) {
        try {
            ByteBuffer buffer = MessageProtocol.messageToBuffer(m, Network.sharedBuffer.get());
            this.bytesSend += buffer.capacity();
            this.packetsSend++;
            this.writeThread.sendPending.add(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Guarded by isRunning, so a second call, or a call before a successful start, closes nothing.
     * The write thread is closed before the connector, so queued buffers are dropped rather than
     * written to a closed connector.
     */
    public void stop() {

        if (!this.isRunning.get())
            return;

        this.isRunning.set(false);

        this.writeThread.close();
        this.readThread.close();
        this.connector.close();
    }

    /**
     * A null exception means an orderly disconnect. Anything else is reported to the client as an
     * error.
     */
    public void connectorClose(Exception exception) {

        if (exception != null)
            this.client.onConnectorError(exception);
        else
            this.client.onConnectorDisconnect();
    }

    public void connectorTimeout() {
        this.client.connectorTimeout();
    }

    public int getPort() {
        return this.port;
    }

    public Connector getConnector() {
        return this.connector;
    }

    public NetworkClient getClient() {
        return this.client;
    }

    /**
     * Is called from the read thread of the connected connector and passes messages to the corresponding client object.
     * 
     * @param size amount of bytes read
     * @param m received message
     */
    public void dispatch(int size, Message m) {

        // packetsReceive counts messages, not reads. One TCP read of 300 bytes holding three
        // messages adds 3 packets and 900 bytes.
        this.packetsReceive++;
        this.bytesReceive += size;

        // The match is on the exact class, so subclasses of ClientRegisterChannelMessage go to the
        // client like any other message.
        if (m.getClass() == ClientRegisterChannelMessage.class) {

            ClientRegisterChannelMessage msg = (ClientRegisterChannelMessage) m;

            // A mismatched id throws Error, which the read thread's catch of Exception does not
            // intercept.
            if (msg.id != this.client.getId()) {
                throw new Error("RegisterChannel Error Server returned wrong ID Port:" + this.connector.getPort());
            }

            // The register reply is consumed here and never reaches client.dispatch.
            if (this.reliable)
                this.client.onTcpConnectorConnect(this);
            else
                this.client.onUdpConnectorConnect(this);

            return;
        }

        this.client.dispatch(m);
    }
}
