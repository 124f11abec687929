/*
 * Runs a NetworkServer and real NetworkClients against each other on loopback and checks the
 * handshake in several channel layouts, messages in both directions on every channel, traffic
 * counters, broadcasts and ping measurement. Channels and listeners come from TestSupport. Server
 * state events are checked as recorded strings, in order. Every client a test creates goes into a
 * list, so the after-each hook resets the clients before it stops the server.
 */
package de.zenvano.network;

import de.zenvano.network.Network.ChannelType;
import de.zenvano.network.TestSupport.Chat;
import de.zenvano.network.TestSupport.ClientEvents;
import de.zenvano.network.TestSupport.Inbox;
import de.zenvano.network.TestSupport.ServerEvents;
import de.zenvano.network.base.HostedConnection;
import de.zenvano.network.base.MessageProtocol;
import de.zenvano.network.listener.MessageListener;
import de.zenvano.network.message.ServerPingMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static de.zenvano.network.TestSupport.await;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 14 to 17 and 21 of part 002: connect, messages, broadcast, ping, statistics. Ports 4520 to 4539. */
public class SessionTest {

    private NetworkServer server;
    /**
     * Clients to reset after each test, whether the test passed or failed.
     */
    private final List<NetworkClient> clients = new ArrayList<>();

    @AfterEach
    public void stop() {
        // Clients are reset before the server stops.
        for (NetworkClient client : clients) client.reset();
        if (server != null) server.stopServer();
    }

    /**
     * Starts a server with the given extra channels, connects one client and checks both sides'
     * view of the connection, then stops the server. Each layout uses the main port plus one port
     * per extra channel, which is why the test calls are three ports apart.
     */
    private void assertConnects(int port, ChannelType... extra) {
        ServerEvents serverEvents = new ServerEvents();
        server = TestSupport.startServer(port, serverEvents, null, extra);
        ClientEvents events = new ClientEvents();
        NetworkClient client = TestSupport.connect(port, events, null);
        clients.add(client);
        assertTrue(client.isConnected());
        assertTrue(client.getId() > 0);
        await("added", () -> serverEvents.has("added:" + client.getId()));
        // Exactly these two events, in this order: no removal and no second pending entry during a
        // normal handshake.
        assertEquals(List.of("pending:" + client.getId(), "added:" + client.getId()), serverEvents.events);
        // Client and server must agree on the connection's UUID, not just its id.
        assertEquals(client.getUUID(), ((HostedConnection) server.getConnection(client.getId())).getUUID());
        assertEquals(1, server.getConnections().size());
        server.stopServer();
        server = null;
    }

    @Test
    public void handshakeCompletesInEveryLayout() {
        assertConnects(4520);
        // Extra TCP on 4524 and extra UDP on 4525; the next layout puts a single extra UDP channel
        // on 4527.
        assertConnects(4523, ChannelType.TCP, ChannelType.UDP);
        assertConnects(4526, ChannelType.UDP);
    }

    @Test
    public void messagesTravelBothWaysOnEveryChannel() throws Exception {
        Inbox serverInbox = new Inbox();
        // Extra TCP on 4530 becomes channel 2, and extra UDP on 4531 becomes channel 3.
        server = TestSupport.startServer(4529, null, serverInbox, ChannelType.TCP, ChannelType.UDP);
        Inbox clientInbox = new Inbox();
        NetworkClient client = TestSupport.connect(4529, new ClientEvents(), clientInbox);
        clients.add(client);
        // The client reports the connection as it sends its completion, before the server has it.
        await("added", () -> server.getConnection(client.getId()) != null);
        HostedConnection connection = (HostedConnection) server.getConnection(client.getId());

        // Channels 0 and 2 are TCP, 1 and 3 UDP.
        for (int channel = 0; channel < 4; channel++) {
            // Two numbered messages in each direction on each of four channels, eight each way.
            client.send(channel, new Chat("up" + channel, 1));
            client.send(channel, new Chat("up" + channel, 2));
            connection.send(channel, new Chat("down" + channel, 1));
            connection.send(channel, new Chat("down" + channel, 2));
        }
        // Delivery is checked with containsAll rather than by order, since the UDP channels do not
        // guarantee order.
        await("eight messages each way", () -> serverInbox.texts.size() == 8 && clientInbox.texts.size() == 8);
        for (int channel = 0; channel < 4; channel++) {
            assertTrue(serverInbox.texts.containsAll(List.of("up" + channel + ":1", "up" + channel + ":2")));
            assertTrue(clientInbox.texts.containsAll(List.of("down" + channel + ":1", "down" + channel + ":2")));
        }
        // On the server, the source passed to the listener is the HostedConnection object itself.
        assertTrue(serverInbox.sources.stream().allMatch(s -> s == connection));

        // The counters: every message sent, and every message received, at least.
        assertTrue(client.getPacketsSend() >= 8);
        // A lower bound only: more than 4 bytes for each of the 8 messages.
        assertTrue(client.getBytesSend() > 8 * 4);
        await("received counted", () -> client.getPacketsReceive() >= 8);
        assertTrue(client.getBytesReceive() > 8 * 4);

        // A UDP message counts its datagram's size; the pings on channel 1 count theirs.
        long bytes = client.getBytesReceive(), packets = client.getPacketsReceive();
        connection.send(3, new Chat("udp", 3));
        // The frame size is the buffer's capacity, length prefix included.
        int chat = MessageProtocol.messageToBuffer(new Chat("udp", 3), Network.sharedBuffer.get()).capacity();
        int ping = MessageProtocol.messageToBuffer(new ServerPingMessage(0, (short) 0, (short) 0, (short) 0), Network.sharedBuffer.get()).capacity();
        // Pings also arrive on UDP channel 1 meanwhile. The byte increase must equal one chat
        // frame plus one ping frame for every other packet counted. For example, 3 new packets
        // give chat + 2 * ping. This assumes each ping frame is the size of the zeroed sample.
        await("udp bytes", () -> clientInbox.texts.size() == 9
                && client.getBytesReceive() - bytes == chat + (client.getPacketsReceive() - packets - 1) * ping);
        // A UDP message longer than 96 bytes arrives whole.
        connection.send(3, new Chat("x".repeat(200), 4));
        await("long UDP message", () -> clientInbox.texts.contains("x".repeat(200) + ":4"));
    }

    @Test
    public void broadcastReachesEveryConnectionButTheExcluded() throws Exception {
        Inbox serverInbox = new Inbox();
        // Channel 2 is the extra TCP channel on 4533.
        server = TestSupport.startServer(4532, null, serverInbox, ChannelType.TCP);
        List<Inbox> inboxes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Inbox inbox = new Inbox();
            inboxes.add(inbox);
            clients.add(TestSupport.connect(4532, new ClientEvents(), inbox));
        }
        await("three connections", () -> server.getConnections().size() == 3);
        server.broadcast(new Chat("all", 1));
        // Excludes the first client's server-side connection.
        server.broadcast(server.getConnection(clients.get(0).getId()), new Chat("others", 2));
        // Broadcast on UDP channel 1, then a pre-framed raw buffer on channel 2 with no exclusion.
        server.broadcast(1, new Chat("udp", 3));
        server.broadcast(2, null, MessageProtocol.messageToBuffer(new Chat("raw", 4), Network.sharedBuffer.get()));
        // The first client misses only the "others" message, so it gets 3 messages while the other
        // two get 4.
        await("broadcasts", () -> inboxes.get(0).texts.size() == 3 && inboxes.get(1).texts.size() == 4 && inboxes.get(2).texts.size() == 4);
        assertFalse(inboxes.get(0).texts.contains("others:2"));
        for (int i = 1; i < 3; i++)
            assertTrue(inboxes.get(i).texts.containsAll(List.of("all:1", "others:2", "udp:3", "raw:4")));

        // The client's broadcast goes out on each of its three channels.
        clients.get(1).broadcast(new Chat("from client", 5));
        // Three copies, one for each of the client's channels 0, 1 and 2.
        await("client broadcast", () -> serverInbox.texts.size() == 3);
    }

    @Test
    public void pingThreadMeasuresAndTheClientKeepsTheValues() {
        server = TestSupport.startServer(4535, null, null);
        // The client reads channel 1 on one thread, so a slow listener there delays the pings
        // that arrive meanwhile by at least half a second.
        MessageListener<Object> slow = (source, m) -> {
            try {
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        };
        NetworkClient client = TestSupport.connect(4535, new ClientEvents(), slow);
        clients.add(client);
        // The client reports the connection as it sends its completion, before the server has it.
        await("added", () -> server.getConnection(client.getId()) != null);
        HostedConnection connection = (HostedConnection) server.getConnection(client.getId());
        // Sent on UDP channel 1 so that it reaches the slow listener on the reader thread the
        // pings share.
        connection.send(1, new Chat("slow", 0));
        await("server ping", () -> connection.getPing() >= 500);
        // The delay is on the way to the client, so the server-to-client part carries most of it,
        // and the client-to-server part can be no more than the total.
        assertTrue(connection.getServerClientPing() >= 400, "server-client " + connection.getServerClientPing());
        assertTrue(connection.getClientServerPing() <= connection.getPing());
        // The next ping carries the measured values to the client.
        await("client ping", () -> client.getPing() >= 500);
        assertTrue(client.getServerClientPing() >= 400);
    }
}
