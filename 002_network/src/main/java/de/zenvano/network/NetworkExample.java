/*
 * Runs a full loopback round trip in one process: a NetworkServer with two extra channels, a
 * NetworkClient that connects to it, one TextMessage each way on channel 2 (TCP) and channel 3
 * (UDP), then a disconnect and a server stop. The main thread is paced by three CountDownLatches,
 * which the listeners count down from the network threads. Each wait gives up after 10 seconds
 * without checking the result, so the example always moves on. The server is stopped whether or
 * not the connect succeeds.
 */
package de.zenvano.network;

import de.zenvano.network.base.Connection;
import de.zenvano.network.base.HostedConnection;
import de.zenvano.network.listener.ClientStateListener;
import de.zenvano.network.listener.ServerStateListener;
import de.zenvano.network.message.Message;
import de.zenvano.network.serializing.Serializer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example: a server on loopback with one extra TCP and one extra UDP channel, and a client that
 * sends a message each way on a TCP and on a UDP channel, then disconnects.
 */
public class NetworkExample {

    /**
     * The user message of this example; both ends register it before they start.
     */
    public static class TextMessage extends Message {
        public String text;

        public TextMessage() {
        }

        public TextMessage(String text) {
            this.text = text;
        }
    }

    public static void main(String[] args) throws Exception {
        final int port = 4600;
        final String version = "example-0.6";
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // One static registration covers both ends because they run in the same process.
        Serializer.registerClass(TextMessage.class);

        // Both ends must report the connection: the client's onClientConnect can come first.
        CountDownLatch connected = new CountDownLatch(2);
        // Counts four deliveries, two heard by each side. A UDP message that never arrives only
        // makes this wait run its full 10 seconds.
        CountDownLatch messages = new CountDownLatch(4);
        // Counted down once by the server's connectionRemoved and once by the client's
        // onClientDisconnect.
        CountDownLatch closed = new CountDownLatch(2);

        // Channels 0 (TCP) and 1 (UDP) are on the port; 2 is the extra TCP, 3 the extra UDP channel.
        NetworkServer server = new NetworkServer(new InetSocketAddress(loopback, port), version, 2, 2);
        // Port 4601 becomes channel 2 (TCP) and 4602 becomes channel 3 (UDP), in the order these
        // calls are made.
        server.addChannel(port + 1, Network.ChannelType.TCP);
        server.addChannel(port + 2, Network.ChannelType.UDP);
        server.addStateListener(new ServerStateListener() {
            public void connectionPending(Server s, Connection c) {
                System.out.println("Server: connection " + c.getId() + " pending");
            }

            public void connectionAdded(Server s, Connection c) {
                System.out.println("Server: connection " + c.getId() + " added");
                connected.countDown();
            }

            public void connectionRemoved(Server s, Connection c) {
                System.out.println("Server: connection " + c.getId() + " removed");
                closed.countDown();
            }
        });
        // The cast holds because this listener is registered for TextMessage.class only.
        server.addMessageListener((source, m) -> {
            System.out.println("Server heard: " + ((TextMessage) m).text);
            messages.countDown();
        }, TextMessage.class);
        server.startServer();

        NetworkClient client = new NetworkClient(version);
        client.addClientStateListener(new ClientStateListener() {
            public void onClientConnect(Client c) {
                System.out.println("Client: connected as " + c.getId());
                connected.countDown();
            }

            public void onClientDisconnect(Client c) {
                System.out.println("Client: disconnected");
                closed.countDown();
            }

            public void onClientKick(Client c, String reason) {
                System.out.println("Client: kicked, " + reason);
            }

            public void onClientLosingConnection(Client c, int channel) {
                System.out.println("Client: losing channel " + channel);
            }

            public void onClientTimeout(Client c) {
                System.out.println("Client: timeout");
            }

            public void onClientConnectError(Client c) {
                System.out.println("Client: connect error");
            }

            public void onClientError(Client c, Exception e) {
                System.out.println("Client: error " + e);
            }
        });
        client.addMessageListener((source, m) -> {
            System.out.println("Client heard: " + ((TextMessage) m).text);
            messages.countDown();
        }, TextMessage.class);

        // A true return from connectToServer alone is not enough; the latch also waits for the
        // server's connectionAdded. If connecting fails, the short-circuit skips straight to
        // stopServer.
        if (client.connectToServer(loopback, port) && connected.await(10, TimeUnit.SECONDS)) {
            client.send(2, new TextMessage("hello server, over TCP"));
            client.send(3, new TextMessage("hello server, over UDP"));
            // Relies on the id the client was given being the server's id for the same connection.
            HostedConnection connection = (HostedConnection) server.getConnection(client.getId());
            // HostedConnection.send drops the message silently if channel 2 has no endpoint yet.
            connection.send(2, new TextMessage("hello client, over TCP"));
            connection.send(3, new TextMessage("hello client, over UDP"));
            messages.await(10, TimeUnit.SECONDS);

            client.disconnect(false);
            closed.await(10, TimeUnit.SECONDS);
        }
        server.stopServer();
        System.out.println("Server stopped");
    }
}
