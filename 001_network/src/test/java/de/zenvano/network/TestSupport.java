/*
 * Helpers shared by the loopback tests. They provide a Chat message type registered when the class
 * loads, a polling wait, and a server factory with a fixed three-channel layout. They also provide
 * a connect routine that drives the client until it is connected, and recorders that store each
 * client or server event as a string. Tests pass the recorders to startServer or connect, then use
 * await on the recorded strings.
 */
package de.zenvano.network;

import de.zenvano.network.client.core.NetworkClient;
import de.zenvano.network.core.AbstractClient;
import de.zenvano.network.core.AbstractConnection;
import de.zenvano.network.core.AbstractServer;
import de.zenvano.network.core.Commons;
import de.zenvano.network.core.codec.Message;
import de.zenvano.network.core.codec.serializing.Serializer;
import de.zenvano.network.core.message.listener.ClientStateListener;
import de.zenvano.network.core.message.listener.ServerStateListener;
import de.zenvano.network.server.core.AbstractServerChannel;
import de.zenvano.network.server.core.NetworkServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/** Shared pieces of the 001 loopback tests. */
public class TestSupport {

	/**
	 * Both ends use this version string, and a client built with any other one is kicked, as
	 * DisconnectTest checks.
	 */
	public static final String VERSION = "test-1";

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
		// This runs once per class load. Registering the same class twice throws
		// IllegalStateException, so registration happens here rather than in each test.
		Serializer.registerClass(Chat.class);
	}

	/**
	 * Polls the condition every 20 ms on the calling thread and fails the test after 10 seconds. A
	 * condition may also do work, which is how connect drives its client through update while it
	 * waits.
	 */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Default TCP on port, UDP on port + 1, TCP on port + 2. */
	public static NetworkServer startServer(int port, Object... listeners) {
		// Channel indexes follow the order of adding: 0 is the default TCP channel, 1 the UDP
		// channel and 2 the extra TCP channel.
		NetworkServer server = new NetworkServer(VERSION, new InetSocketAddress("127.0.0.1", port), 2);
		server.addChannel(Commons.ChannelType.UDP, port + 1);
		server.addChannel(Commons.ChannelType.TCP, port + 2);
		// ServerEvents objects become state listeners. Any other object is cast to MessageListener
		// and registered for Chat, so anything else throws ClassCastException. This has to happen
		// before start, because a started server throws on new listeners.
		for (Object listener : listeners) {
			if (listener instanceof ServerEvents) server.addStateListener((ServerEvents) listener);
			else server.addMessageListener((de.zenvano.network.core.message.listener.MessageListener) listener, Chat.class);
		}
		server.start();
		return server;
	}

	/** Connects and drives update() until the client is Connected. */
	public static NetworkClient connect(int port, ClientEvents events, Object messageListener) {
		return connect(new NetworkClient(VERSION, 2), port, events, messageListener);
	}

	/**
	 * Takes a prebuilt client so a test can pass a subclass. The state listener is added before
	 * connect, so the very first state change is recorded too.
	 */
	public static NetworkClient connect(NetworkClient client, int port, ClientEvents events, Object messageListener) {
		client.addStateListener(events);
		if (messageListener != null) client.addMessageListener((de.zenvano.network.core.message.listener.MessageListener) messageListener, Chat.class);
		// If connect returns false, the test ends here at once.
		if (!client.connect("127.0.0.1", port)) fail("connect failed");
		await("connect", () -> {
			// A client that is never updated stays pending on the server, as ServerTest shows, so
			// each poll advances it by 2 tpf.
			client.update(2);
			return events.has("connect");
		});
		return client;
	}

	/**
	 * Records each client callback as a short string in arrival order, such as "kick:Cheating",
	 * "error:NullPointerException" or "state:Connected". Tests compare positions or whole
	 * sequences of these strings.
	 */
	public static class ClientEvents implements ClientStateListener {
		/**
		 * A copy-on-write list lets the test thread stream and index it while callbacks append to
		 * it.
		 */
		public final List<String> events = new CopyOnWriteArrayList<>();

		public boolean has(String event) {
			return events.contains(event);
		}

		public void onClientConnect(AbstractClient client) { events.add("connect"); }
		public void onClientDisconnect(AbstractClient client) { events.add("disconnect"); }
		public void onClientKick(AbstractClient client, String reason) { events.add("kick:" + reason); }
		public void onClientLosingConnection(AbstractClient client, int port) { events.add("losing"); }
		public void onClientTimeout(AbstractClient client) { events.add("timeout"); }
		public void onClientReconnected(AbstractClient client) { events.add("reconnected"); }
		public void onClientConnectError(AbstractClient client) { events.add("connectError"); }
		public void onClientError(AbstractClient client, Exception e) { events.add("error:" + e.getClass().getSimpleName()); }
		public void onClientChangeState(AbstractClient client, AbstractClient.ClientStates oldState, AbstractClient.ClientStates newState) { events.add("state:" + newState); }
	}

	/**
	 * Records server callbacks with the connection id appended, such as "disconnected:3". The
	 * losing entry also carries the channel's global index, so losing TCP channel 2 of connection
	 * 5 reads "losing:5:2".
	 */
	public static class ServerEvents implements ServerStateListener {
		public final List<String> events = new CopyOnWriteArrayList<>();

		public boolean has(String event) {
			return events.contains(event);
		}

		public void clientConnected(AbstractServer server, AbstractConnection connection) { events.add("connected:" + connection.getID()); }
		public void clientDisconnected(AbstractServer server, AbstractConnection connection) { events.add("disconnected:" + connection.getID()); }
		public void clientTimeout(AbstractServer server, AbstractConnection client) { events.add("timeout:" + client.getID()); }
		public void clientChannelLosingConnection(AbstractServer server, AbstractConnection connection, AbstractServerChannel channel) { events.add("losing:" + connection.getID() + ":" + channel.getGlobalIndex()); }
		public void clientChangeState(AbstractServer server, AbstractConnection connection, AbstractConnection.ClientStates oldState, AbstractConnection.ClientStates newState) { events.add("state:" + connection.getID() + ":" + newState); }
		public void clientReconnected(AbstractServer server, AbstractConnection client) { events.add("reconnected:" + client.getID()); }
	}
}
