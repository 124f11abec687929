/*
 * Tests what happens when a client's TCP channel is lost. The client rebuilds it through update
 * while both ends stay Reconnecting, and messages the server sends in the meantime arrive
 * afterwards. A server-side listener exception also ends in a rebuild. A reconnect that lasts too
 * long makes the server time the client out and the client give up. Channel 2 is the extra TCP
 * channel from TestSupport.startServer.
 */
package de.zenvano.network.server.core;

import de.zenvano.network.TestSupport;
import de.zenvano.network.TestSupport.Chat;
import de.zenvano.network.TestSupport.ClientEvents;
import de.zenvano.network.TestSupport.ServerEvents;
import de.zenvano.network.client.core.ClientTcpChannel;
import de.zenvano.network.client.core.NetworkClient;
import de.zenvano.network.core.AbstractClient;
import de.zenvano.network.core.AbstractConnection;
import de.zenvano.network.core.message.listener.MessageListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static de.zenvano.network.TestSupport.await;
import static org.junit.jupiter.api.Assertions.*;

/** Job 9 of part 001: reconnect of a lost TCP channel. Ports 4350 to 4358. */
public class ReconnectTest {

	private NetworkServer server;

	@AfterEach
	public void stop() {
		if (server != null) server.stop();
	}

	@Test
	public void lostChannelIsRebuiltAndGetsWhatWasQueued() {
		ServerEvents serverEvents = new ServerEvents();
		server = TestSupport.startServer(4350, serverEvents);
		ClientEvents events = new ClientEvents();
		List<String> inbox = new CopyOnWriteArrayList<>();
		// The client's listener keeps only the Chat texts, in arrival order.
		NetworkClient client = TestSupport.connect(4350, events, (MessageListener<Object>) (s, m) -> inbox.add(((Chat) m).text));
		await("connection", () -> server.getConnection(client.getID()) != null);
		AbstractConnection connection = server.getConnection(client.getID());

		((ClientTcpChannel) client.getChannel(2)).stop();
		await("client losing", () -> events.has("losing"));
		await("server losing", () -> serverEvents.has("losing:" + client.getID() + ":2"));
		assertEquals(AbstractClient.ClientStates.Reconnecting, client.getClientState());
		assertEquals(AbstractConnection.ClientStates.Reconnecting, connection.getState());
		// Both messages are sent while channel 2 is down, and they are expected after the rebuild
		// in this order.
		connection.sendMessage(2, new Chat("queued1", 1));
		connection.sendMessage(2, new Chat("queued2", 2));

		await("reconnect", () -> {
			// Each poll updates the client, which is what advances the rebuild.
			client.update(2);
			return events.has("reconnected");
		});
		await("server reconnected", () -> serverEvents.has("reconnected:" + client.getID()));
		assertEquals(AbstractConnection.ClientStates.Connected, connection.getState());
		assertEquals(AbstractClient.ClientStates.Connected, client.getClientState());
		await("queued messages", () -> inbox.equals(List.of("queued1", "queued2")));
		// A third message shows that the rebuilt channel carries new traffic.
		connection.sendMessage(2, new Chat("after", 3));
		await("new channel in use", () -> inbox.size() == 3);
	}

	@Test
	public void aListenerExceptionClosesTheChannelAndTheClientRebuildsIt() {
		List<String> inbox = new CopyOnWriteArrayList<>();
		// Throws for the message numbered 1, so "fails" never reaches the inbox.
		MessageListener<Object> failsOnFirst = (s, m) -> {
			if (((Chat) m).number == 1) throw new IllegalStateException("listener failed");
			inbox.add(((Chat) m).text);
		};
		server = TestSupport.startServer(4356, new ServerEvents(), failsOnFirst);
		ClientEvents events = new ClientEvents();
		NetworkClient client = TestSupport.connect(4356, events, null);
		await("connection", () -> server.getConnection(client.getID()) != null);

		// The server's listener throws on this message, and the client then reports a reconnect.
		client.sendMessage(2, new Chat("fails", 1));
		await("reconnect", () -> {
			client.update(2);
			return events.has("reconnected");
		});
		client.sendMessage(2, new Chat("after", 2));
		// Exact equality shows that the failed message was never recorded and the later one
		// arrived once.
		await("message on the rebuilt channel", () -> inbox.equals(List.of("after")));
	}

	@Test
	public void serverDropsALongReconnectAndTheClientGivesUp() throws Exception {
		ServerEvents serverEvents = new ServerEvents();
		server = TestSupport.startServer(4353, serverEvents);
		ClientEvents events = new ClientEvents();
		NetworkClient client = TestSupport.connect(4353, events, null);
		await("connection", () -> server.getConnection(client.getID()) != null);

		((ClientTcpChannel) client.getChannel(2)).stop();
		await("server losing", () -> serverEvents.has("losing:" + client.getID() + ":2"));
		// A first update shortly after the loss does not yet time the client out.
		server.update(11);
		assertFalse(serverEvents.has("timeout:" + client.getID()));
		// After 5.1 s more, the same update reports the timeout and the server then drops the
		// connection.
		Thread.sleep(5100);
		server.update(11);
		assertTrue(serverEvents.has("timeout:" + client.getID()));
		await("server disconnect", () -> serverEvents.has("disconnected:" + client.getID()));
		assertNull(server.getConnection(client.getID()));

		// The server no longer knows the client, so every attempt is refused.
		await("client timeout", () -> {
			// Each update lets the client try again, and once it gives up it records the timeout
			// before the disconnect.
			client.update(2);
			return events.has("disconnect");
		});
		assertTrue(events.events.indexOf("timeout") < events.events.indexOf("disconnect"));
		assertFalse(events.has("reconnected"));
		assertEquals(AbstractClient.ClientStates.Disconnected, client.getClientState());
	}
}
