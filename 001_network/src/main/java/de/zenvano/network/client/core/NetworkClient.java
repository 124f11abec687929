/*
 * Manages a client's connection to one server: connect resolves the host, opens the first TCP
 * channel and sends ClientRegisterMessage, and server replies handled by ClientTcpChannel then
 * call addChannel and setServerInformation. update must be called regularly with elapsed seconds;
 * about once a second it resends UDP registration, forces a disconnect that has waited too long,
 * or starts a background thread that replaces dead TCP channels. Disconnecting has two steps:
 * disconnect sends DisconnectMessage and sets Disconnecting, then either the server closes the
 * channels or the timeout in update calls forceDisconnect.
 */
package de.zenvano.network.client.core;

import de.zenvano.network.core.AbstractClient;
import de.zenvano.network.core.Commons;
import de.zenvano.network.core.codec.Message;
import de.zenvano.network.core.message.DisconnectMessage;
import de.zenvano.network.core.message.listener.ClientStateListener;
import de.zenvano.network.session.message.ChannelReconnectMessage;
import de.zenvano.network.session.message.ClientRegisterChannelMessage;
import de.zenvano.network.session.message.ClientRegisterMessage;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class NetworkClient extends AbstractClient {

    private InetAddress inetAddress;
    private String uuid;
    private final String version;
    /**
     * Package-private so ClientTcpChannel can run and clear it when the last TCP channel closes.
     */
    ClientDisconnectHandler disconnectHandler;

    private final int threadpool;
    /**
     * Seconds accumulated from update's tpf since the last once-a-second tick.
     */
    private float updateTimer = 0;
    private int reconnectTries = 0;
    /**
     * Non-null while a reconnect thread exists; update clears it only after it has finished, so
     * attempts never overlap.
     */
    private Thread reconnectThread = null;

    public NetworkClient(String version, int threadpool) {
        super();
        this.version = version;
        this.threadpool = threadpool;
    }

    public void resetReconnectTries() {
        this.reconnectTries = 0;
    }

    @Override
    public boolean connect(String ip, int port) {
        byte[] ipBytes = null;
        try {
            if (ip.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}") == true) {
                String[] s = ip.split("\\.");
                if (s.length == 4) {
                    for (String part : s) if (Integer.parseInt(part) > 255) throw new NumberFormatException("Not an address part: " + part);
                    ipBytes = new byte[]{(byte) Integer.parseInt(s[0]), (byte) Integer.parseInt(s[1]), (byte) Integer.parseInt(s[2]), (byte) Integer.parseInt(s[3])};
                }
            }
        } catch (Exception e) {
            ipBytes = null;
            e.printStackTrace();
        }
        try {
            if (ipBytes != null) {
                System.out.println("CLIENT: Connecting to address " + ip);
                this.inetAddress = InetAddress.getByAddress(ipBytes);
            } else {
                System.out.println("CLIENT: Connecting to " + ip + " (DNS lookup)");
                this.inetAddress = InetAddress.getByName(ip);
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        }

        // Connecting is set before the channel opens, so a close during the handshake takes the
        // disconnect path rather than reconnecting.
        setClientState(ClientStates.Connecting);

        ClientTcpChannel channel = new ClientTcpChannel(this, this.inetAddress, port, this.threadpool);
        if (channel.init() == true) {
            addChannel(channel);
            // Carries the application version and the protocol version; the server's replies drive
            // the rest of the connect.
            ClientRegisterMessage message = new ClientRegisterMessage(version, Commons.NetworkVersion);
            channel.sendMessage(message);
            this.address = ip;
            return true;
        } else {
            setClientState(ClientStates.Disconnected);
            return false;
        }
    }

    /**
     * Ends the connection locally without waiting for the server. The state is set first so the
     * channelInactive callbacks caused by stop find Disconnected and do not notify listeners a
     * second time.
     */
    public void forceDisconnect() {
        System.out.println("CLIENT FORCE DISCONNECT");
        setClientState(ClientStates.Disconnected);

        for (AbstractClientChannel channel : getChannels()) {
            channel.stop();
        }
        for (ClientStateListener listener : getStateListeners()) {
            listener.onClientDisconnect(this); 
        }
        if (this.disconnectHandler != null) {
            this.disconnectHandler.run();
            this.disconnectHandler = null;
        }
    }

    @Override
    public void disconnect(ClientDisconnectHandler handler) {
        // Ignored when already Disconnected, in which case the handler is not stored.
        if (getClientState() == ClientStates.Disconnected) {
            return;
        }
        this.disconnectHandler = handler;
        disconnect();
    }

    @Override
    public void disconnect() {
        setClientState(ClientStates.Disconnecting);

        // Only asks the server to close; the state reaches Disconnected when the channels close or
        // update's timeout forces it.
        sendMessage(Commons.DefaulTCPChannel, new DisconnectMessage());
    }

    public void setServerInformation(String uuid, int id) {
        this.uuid = uuid;
        this.id = id;
    }

    /**
     * A TCP channel is registered with the server id at once, and a failed init reports
     * onClientConnectError and starts a disconnect. A UDP channel's init result is ignored, as its
     * registration is sent later by update. Either way the channel is stored at globalIndex.
     */
    public void addChannel(int globalIndex, int typeIndex, Commons.ChannelType type, int port) {
        System.out.println("[Client] Add Channel (gIndex: " + globalIndex + " tIndex: " + typeIndex + " Type: " + type.name() + " Port: " + port + ")");
        AbstractClientChannel channel;
        if (type == Commons.ChannelType.TCP) {
            channel = new ClientTcpChannel(this, this.inetAddress, port, this.threadpool);
            if (channel.init() == true) {
                channel.sendMessage(new ClientRegisterChannelMessage(this.id));
            } else {
                for (ClientStateListener listener : getStateListeners()) {
                    listener.onClientConnectError(this);
                }
                disconnect();
            } 
        } else {
            channel = new ClientUdpChannel(this, this.inetAddress, port, this.threadpool);
            channel.init(); 
        }
        addChannel(globalIndex, channel);
    }

    @Override
    public void sendMessage(int channelIndex, Message message) {
        // An unknown index drops the message silently.
        AbstractClientChannel channel = getChannel(channelIndex);
        if (channel != null) {
            channel.sendMessage(message);
        }
    }

    public String getUUID() {
        return this.uuid;
    }

    @Override
    public void update(float tpf) {
        this.updateTimer += tpf;
        // Example: with tpf 0.016 the tick fires on about the 63rd call; the timer resets to 0, so
        // the leftover fraction is discarded.
        if (this.updateTimer > 1.0f) {
            this.updateTimer = 0;
            long timestamp = System.currentTimeMillis();
            // UDP registration is resent every tick while ConnectingUdp, until
            // ClientRegisterCompletedMessage moves the client to Connected.
            if (getClientState() == ClientStates.ConnectingUdp) {   
                for (AbstractClientChannel ch : getChannels()) {
                    if (ch.getChannelType() == Commons.ChannelType.UDP) {                      
                        ch.sendMessage(new ClientRegisterChannelMessage(getID()));
                    }
                }
            } else if (getClientState() == ClientStates.Disconnecting) {
                // Forced after Commons.ClientDisconnectingTimeout milliseconds in Disconnecting
                // without the server closing the channels.
                if (timestamp >= this.getLastStateChange() + Commons.ClientDisconnectingTimeout) {
                    forceDisconnect();
                    this.reconnectTries = 0;
                }
            } else if (getClientState() == ClientStates.Reconnecting) {
                if (this.reconnectThread == null) {
                    // Post-increment: tries 0 to 3 pass, giving attempts 1 to 4, and the check
                    // with tries at 4 gives up with onClientTimeout. resetReconnectTries restarts
                    // the count after a successful reconnect.
                    if (this.reconnectTries++ > 3) {
                        System.out.println("RECONNECT FAILED!");
                        for (ClientStateListener listener : getStateListeners()) {
                            listener.onClientTimeout(this);
                        }
                        forceDisconnect();
                        this.reconnectTries = 0;
                        return;
                    }
                    System.out.println("RECONNECT ATTEMPT: " + this.reconnectTries);

                    this.reconnectThread = new Thread(() -> {
                        // A copy, because replaceChannel changes the client's channel list during
                        // the loop.
                        ArrayList<AbstractClientChannel> channels = new ArrayList<>(getChannels());
                        for (AbstractClientChannel ch : channels) {
                            if (ch.getChannelType() == Commons.ChannelType.TCP) {
                                ClientTcpChannel chTcp = (ClientTcpChannel) ch;
                                // Only dead TCP channels are replaced; UDP channels are left as
                                // they are.
                                if (chTcp.isActive() == false) {
                                    chTcp.stop();

                                    AbstractClientChannel channel = new ClientTcpChannel(this, this.inetAddress, ch.port, this.threadpool);
                                    if (channel.init() == true) {
                                        replaceChannel(ch.getIndex(), channel);
                                        System.out.println("SEND ChannelReconnectMessage Port: " + ch.port + " UUID: " + this.uuid);

                                        // The server id and uuid let the server reattach the new
                                        // connection; its ClientRegisterCompletedMessage in
                                        // Reconnecting then restores Connected.
                                        channel.sendMessage(new ChannelReconnectMessage(this.id, this.uuid));
                                    } 
                                } 
                            }
                        }
                    });
                    this.reconnectThread.setName("ClientReconnectThread");
                    // Daemon, so a pending attempt does not keep the JVM running.
                    this.reconnectThread.setDaemon(true);
                    this.reconnectThread.start();
                } else {
                    if (!this.reconnectThread.isAlive()) {
                        // A finished thread is cleared on one tick and the next attempt starts on
                        // the following tick, so attempts are about two seconds apart.
                        this.reconnectThread = null;
                    }
                }
            }
        }       
    }

    @Override
    public void terminate() {
        // Releases each channel's thread groups without sending a DisconnectMessage.
        for (AbstractClientChannel ch : getChannels()) {
            ch.terminate();
        }
    }

}
