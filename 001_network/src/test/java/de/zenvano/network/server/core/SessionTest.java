/*
 * Tests a connected session. It covers the client's state sequence while connecting, messages both
 * ways on each channel, the three channel layouts, and a connect that fails on a closed channel.
 * It also covers broadcasts with and without an excluded connection and on one channel, ping
 * measurement and keepalive echoes driven by server.update, and channel exceptions reported to
 * client listeners. Each test starts its own server on its own ports, and only the server is
 * stopped afterwards.
 */
package de.zenvano.network.server.core;

import de.zenvano.network.TestSupport;
import de.zenvano.network.TestSupport.Chat;
import de.zenvano.network.TestSupport.ClientEvents;
import de.zenvano.network.TestSupport.ServerEvents;
import de.zenvano.network.client.core.NetworkClient;
import de.zenvano.network.core.AbstractClient;
import de.zenvano.network.core.AbstractConnection;
import de.zenvano.network.core.Commons;
import de.zenvano.network.core.codec.Message;
import de.zenvano.network.core.message.KeepaliveMessage;
import de.zenvano.network.core.message.listener.MessageListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static de.zenvano.network.TestSupport.await;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 2 to 5 of part 001: connect, messages, broadcast, ping and keepalive. Ports 4310 to 4327 and 4380 to 4382. */
public class SessionTest {

	private NetworkServer server;
	/**
	 * Collects the clients each test creates, and they stay open after the test.
	 */
	private final List<NetworkClient> clients = new ArrayList<>();

	@AfterEach
	public void stop() {
		// Clients are not terminated: terminate waits out Netty's quiet periods.
		if (server != null) server.stop();
	}

	/** Records "text:number" of every Chat it hears. */
	static class Inbox implements MessageListener<Object> {
		final List<String> texts = new CopyOnWriteArrayList<>();
		/**
		 * Senders are kept so the test can check that the server passes its connection object and
		 * the client passes itself.
		 */
		final List<Object> senders = new CopyOnWriteArrayList<>();

		public void messageReceived(Object sender, Message msg) {
			texts.add(((Chat) msg).text + ":" + ((Chat) msg).number);
			senders.add(sender);
		}
	}

	@Test
	public void connectOpensEveryChannelAndMessagesTravelBothWays() {
		ServerEvents serverEvents = new ServerEvents();
		Inbox serverInbox = new Inbox();
		server = TestSupport.startServer(4310, serverEvents, serverInbox);
		ClientEvents events = new ClientEvents();
		Inbox clientInbox = new Inbox();
		NetworkClient client = TestSupport.connect(4310, events, clientInbox);
		clients.add(client);

		// The client passes through Connecting and ConnectingUdp before Connected, and only then
		// fires connect.
		assertEquals(List.of("state:Connecting", "state:ConnectingUdp", "state:Connected", "connect"), events.events);
		await("server connected", () -> server.getConnections().size() == 1);
		AbstractConnection connection = server.getConnections().iterator().next();
		assertTrue(serverEvents.has("connected:" + connection.getID()));
		assertEquals(AbstractConnection.ClientStates.Connected, connection.getState());
		// The server's connection and the client share one id.
		assertEquals(client.getID(), connection.getID());
		// The client has three channels: the default TCP channel, the UDP channel and the extra
		// TCP channel.
		assertEquals(3, client.getChannels().size());

		// Channel 0 and 2 are TCP, channel 1 is UDP.
		for (int channel = 0; channel < 3; channel++) {
			client.sendMessage(channel, new Chat("up" + channel, 1));
			client.sendMessage(channel, new Chat("up" + channel, 2));
			connection.sendMessage(channel, new Chat("down" + channel, 1));
			connection.sendMessage(channel, new Chat("down" + channel, 2));
		}
		// Only counts are awaited, and the checks below ignore the order across channels.
		await("six messages each way", () -> serverInbox.texts.size() == 6 && clientInbox.texts.size() == 6);
		for (int channel = 0; channel < 3; channel++) {
			assertTrue(serverInbox.texts.containsAll(List.of("up" + channel + ":1", "up" + channel + ":2")));
			assertTrue(clientInbox.texts.containsAll(List.of("down" + channel + ":1", "down" + channel + ":2")));
		}
		// The listener's sender is the server's connection on one end and the client itself on the
		// other.
		assertTrue(serverInbox.senders.stream().allMatch(s -> s == connection));
		assertTrue(clientInbox.senders.stream().allMatch(s -> s == client));
	}

	@Test
	public void everyChannelLayoutConnectsBothEndsOnce() {
		// Default TCP only; with UDP on the same port; with an extra TCP channel only.
		Commons.ChannelType[] extras = {null, Commons.ChannelType.UDP, Commons.ChannelType.TCP};
		// Port 0 is never used, because layout 0 adds no channel.
		int[] extraPorts = {0, 4324, 4327};
		for (int layout = 0; layout < 3; layout++) {
			// The base ports are 4322, 4324 and 4326. Layout 1 puts UDP on 4324, the same number
			// as its TCP port, and layout 2 adds TCP on 4327.
			int port = 4322 + 2 * layout;
			server = new NetworkServer(TestSupport.VERSION, new InetSocketAddress("127.0.0.1", port), 2);
			if (extras[layout] != null) server.addChannel(extras[layout], extraPorts[layout]);
			ServerEvents serverEvents = new ServerEvents();
			server.addStateListener(serverEvents);
			server.start();
			ClientEvents events = new ClientEvents();
			NetworkClient client = TestSupport.connect(port, events, null);
			clients.add(client);

			await("server connected", () -> serverEvents.has("connected:" + client.getID()));
			assertEquals(AbstractClient.ClientStates.Connected, client.getClientState(), "layout " + layout);
			assertEquals(AbstractConnection.ClientStates.Connected, server.getConnection(client.getID()).getState());
			// Each end reports exactly one connect, whatever the layout.
			assertEquals(1, events.events.stream().filter("connect"::equals).count());
			assertEquals(1, serverEvents.events.stream().filter(e -> e.startsWith("connected:")).count());
			// Each layout's server is stopped inside the loop. The field is cleared afterwards so
			// that AfterEach does not stop the last server twice.
			server.stop();
		}
		server = null;
	}

	@Test
	public void aChannelThatCannotOpenEndsTheConnectEvenWithoutStateListeners() {
		server = TestSupport.startServer(4380, new ServerEvents());
		// Stops the server's extra TCP channel on 4382, so the client cannot open its channel 2.
		server.getChannel(2).stop();
		await("extra TCP channel closed", () -> {
			try (Socket socket = new Socket("127.0.0.1", 4382)) {
				return false;
			} catch (IOException e) {
				return true;
			}
		});
		// No state listeners are added, so the end of the connect shows only in the client state.
		NetworkClient client = new NetworkClient(TestSupport.VERSION, 2);
		clients.add(client);
		// connect still returns true, because the default TCP channel on 4380 accepts.
		assertTrue(client.connect("127.0.0.1", 4380));
		await("disconnected", () -> {
			client.update(2);
			return client.getClientState() == AbstractClient.ClientStates.Disconnected;
		});
	}

	@Test
	public void broadcastReachesEveryConnectionButTheExcluded() {
		server = TestSupport.startServer(4313, new ServerEvents());
		List<Inbox> inboxes = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			Inbox inbox = new Inbox();
			inboxes.add(inbox);
			clients.add(TestSupport.connect(4313, new ClientEvents(), inbox));
		}
		await("three connections", () -> server.getConnections().size() == 3);
		// The first client's connection is the one left out of the exclusive broadcast.
		AbstractConnection excluded = server.getConnection(clients.get(0).getID());

		server.broadcast(new Chat("all", 1));
		server.broadcast(excluded, new Chat("others", 2));
		// This broadcast goes on channel 1, the UDP channel, to every connection.
		server.broadcast(1, new Chat("udp", 3));
		// Client 0 receives "all" and "udp", two messages, while the other two clients receive all
		// three.
		await("broadcasts", () -> inboxes.get(1).texts.size() == 3 && inboxes.get(2).texts.size() == 3 && inboxes.get(0).texts.size() == 2);
		assertTrue(inboxes.get(0).texts.containsAll(List.of("all:1", "udp:3")));
		for (int i = 1; i < 3; i++) {
			assertTrue(inboxes.get(i).texts.containsAll(List.of("all:1", "others:2", "udp:3")));
		}
	}

	@Test
	public void updateSendsPingsAndKeepalivesThatTheClientReturns() throws Exception {
		server = TestSupport.startServer(4316, new ServerEvents());
		// The client handles channel 0 in order, so a slow listener delays the ping that follows.
		// It sleeps longer than the bound below, as it may start before the ping is stamped.
		MessageListener<Object> slowListener = (sender, msg) -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		};
		NetworkClient client = TestSupport.connect(4316, new ClientEvents(), slowListener);
		clients.add(client);
		await("connection", () -> server.getConnections().size() == 1);
		AbstractConnection connection = server.getConnections().iterator().next();

		// This Chat holds up channel 0 on the client for 300 ms, ahead of the ping.
		connection.sendMessage(0, new Chat("slow", 0));
		// The ping goes out from these updates, right after the slow Chat.
		server.update(10);
		server.update(1);
		await("ping", () -> connection.getPing() > 0);
		// The 300 ms listener delay pushes the measured round trip to at least 200 ms.
		assertTrue(connection.getPing() >= 200, "ping " + connection.getPing());
		assertTrue(connection.getServerClientPing() >= 190, "server-client " + connection.getServerClientPing());
		// The client-to-server part cannot exceed the full round trip.
		assertTrue(connection.getClientServerPing() <= connection.getPing());

		// The keepalive goes out on every channel after 120 tpf; the client echoes it on each TCP one.
		List<Integer> echoed = new CopyOnWriteArrayList<>();
		// A subclass records the channel of each keepalive the client sends back, then sends it as
		// usual.
		NetworkClient recording = TestSupport.connect(new NetworkClient(TestSupport.VERSION, 2) {
			@Override
			public void sendMessage(int channel, Message msg) {
				if (msg instanceof KeepaliveMessage) echoed.add(channel);
				super.sendMessage(channel, msg);
			}
		}, 4316, new ClientEvents(), null);
		clients.add(recording);
		// 11 tpf were spent on the ping above.
		server.update(110);
		// Only TCP channels 0 and 2 are expected, since channel 1 is UDP.
		await("keepalive echoes", () -> echoed.containsAll(List.of(0, 2)));
	}

	@Test
	public void channelExceptionsReachTheClientListeners() {
		server = TestSupport.startServer(4319, new ServerEvents());
		ClientEvents events = new ClientEvents();
		// No listener for Chat: handling it throws on the TCP and on the UDP channel.
		NetworkClient client = TestSupport.connect(4319, events, null);
		clients.add(client);
		await("connection", () -> server.getConnection(client.getID()) != null);
		// One Chat goes on TCP channel 0 and one on UDP channel 1, and each leads to one recorded
		// error.
		server.getConnection(client.getID()).sendMessage(0, new Chat("tcp", 0));
		server.getConnection(client.getID()).sendMessage(1, new Chat("udp", 1));
		// Waits for exactly two recorded errors, both NullPointerException.
		await("two errors", () -> events.events.stream().filter("error:NullPointerException"::equals).count() == 2);
	}
}
