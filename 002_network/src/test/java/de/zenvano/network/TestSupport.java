/*
 * Shared helpers for the loopback tests: a Chat user message, registered with the Serializer when
 * the class loads; a polling await; factories for a started server and a connected client; and
 * listeners that record what they hear as strings. Network threads write to the recording lists
 * while the test thread reads them, hence CopyOnWriteArrayList. Server events read "pending:id",
 * "added:id" or "removed:id", and client events read "connect", "kick:reason" and similar.
 */
package de.zenvano.network;

import de.zenvano.network.base.Connection;
import de.zenvano.network.listener.ClientStateListener;
import de.zenvano.network.listener.MessageListener;
import de.zenvano.network.listener.ServerStateListener;
import de.zenvano.network.message.Message;
import de.zenvano.network.serializing.Serializer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Shared pieces of the 002 loopback tests. */
public class TestSupport {

    /**
     * Used by both servers and clients, and by the raw registration in ServerTest, so all sides
     * present the same version.
     */
    public static final String VERSION = "test-0.6";
    public static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** A user message with a text and a number. */
    public static class Chat extends Message {
        public String text;
        public int number;

        public Chat() {
        }

        public Chat(String text, int number) {
            this.text = text;
            this.number = number;
        }
    }

    static {
        // Registered once, when TestSupport is initialised. This happens before any server or
        // client made here can send a Chat, since startServer and connect live in this class.
        Serializer.registerClass(Chat.class);
    }

    /**
     * Waits up to 10 s.
     */
    public static void await(String what, BooleanSupplier condition) {
        await(what, 10000, condition);
    }

    /**
     * Polls every 20 ms and fails with the given description once the deadline has passed and the
     * condition is still false. An interrupt becomes a RuntimeException.
     */
    public static void await(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Channels 0 (TCP) and 1 (UDP) on port, then the extra channels given as TCP or UDP on port + 1, + 2 ... */
    public static NetworkServer startServer(int port, ServerEvents events, MessageListener listener, Network.ChannelType... extra) {
        // Channel numbers follow the order of addition. For example, port 4529 with TCP and UDP
        // gives channel 2 as TCP on 4530 and channel 3 as UDP on 4531.
        NetworkServer server = new NetworkServer(new InetSocketAddress(LOOPBACK, port), VERSION, 2, 2);
        for (int i = 0; i < extra.length; i++)
            server.addChannel(port + 1 + i, extra[i]);
        // Listeners are added before startServer, because the server throws an Error for them once
        // it runs.
        if (events != null) server.addStateListener(events);
        if (listener != null) server.addMessageListener(listener, Chat.class);
        server.startServer();
        return server;
    }

    /**
     * The events argument must be non-null, since the connect event is awaited on it. The connect
     * call must report success before the wait starts.
     */
    public static NetworkClient connect(int port, ClientEvents events, MessageListener listener) {
        NetworkClient client = new NetworkClient(VERSION);
        client.addClientStateListener(events);
        if (listener != null) client.addMessageListener(listener, Chat.class);
        assertTrue(client.connectToServer(LOOPBACK, port));
        await("connect", () -> events.has("connect"));
        return client;
    }

    /** Records "text:number" of every Chat it hears. */
    public static class Inbox implements MessageListener<Object> {
        public final List<String> texts = new CopyOnWriteArrayList<>();
        public final List<Object> sources = new CopyOnWriteArrayList<>();

        @Override
        public void messageReceived(Object source, Message m) {
            // The cast holds because these factories register the listener for Chat.class only.
            texts.add(((Chat) m).text + ":" + ((Chat) m).number);
            sources.add(source);
        }
    }

    public static class ClientEvents implements ClientStateListener {
        /**
         * One string per callback, in arrival order; count lets tests see repeated events, such as
         * the same id pending twice.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        public boolean has(String event) {
            return events.contains(event);
        }

        public long count(String event) {
            return events.stream().filter(event::equals).count();
        }

        public void onClientConnect(Client client) { events.add("connect"); }
        public void onClientDisconnect(Client client) { events.add("disconnect"); }
        public void onClientKick(Client client, String reason) { events.add("kick:" + reason); }
        public void onClientLosingConnection(Client client, int channel) { events.add("losing"); }
        public void onClientTimeout(Client client) { events.add("timeout"); }
        public void onClientConnectError(Client client) { events.add("connectError"); }
        public void onClientError(Client client, Exception e) { events.add("error"); }
    }

    public static class ServerEvents implements ServerStateListener {
        public final List<String> events = new CopyOnWriteArrayList<>();

        public boolean has(String event) {
            return events.contains(event);
        }

        public long count(String event) {
            return events.stream().filter(event::equals).count();
        }

        /**
         * The id is read when the event fires, so a reused id shows up as a repeated string.
         */
        public void connectionPending(Server server, Connection connection) { events.add("pending:" + connection.getId()); }
        public void connectionAdded(Server server, Connection connection) { events.add("added:" + connection.getId()); }
        public void connectionRemoved(Server server, Connection connection) { events.add("removed:" + connection.getId()); }
    }
}
