/*
 * Tests the server's lifecycle and its update-driven timeouts. Channels get indexes as they are
 * added, ports open only on start, and setup calls are refused once the server runs. Stop closes
 * the ports and the worker threads, and a restart begins with an empty channel list. The second
 * test shows a pending connection and a Disconnecting one both dropped by an update after 2.6 s.
 */
package de.zenvano.network.server.core;

import de.zenvano.network.TestSupport;
import de.zenvano.network.TestSupport.ClientEvents;
import de.zenvano.network.TestSupport.ServerEvents;
import de.zenvano.network.client.core.NetworkClient;
import de.zenvano.network.core.AbstractClient;
import de.zenvano.network.core.AbstractConnection;
import de.zenvano.network.core.Commons;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static de.zenvano.network.TestSupport.await;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 1 and 10 of part 001: start and stop, server timeouts. Ports 4370 to 4375. */
public class ServerTest {

	private NetworkServer server;

	@AfterEach
	public void stop() {
		if (server != null) server.stop();
	}

	/**
	 * Returns true if a plain TCP connect succeeds, that is, if something listens on the port.
	 */
	private static boolean accepts(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void channelsOpenOnStartLockAndCloseOnStop() {
		// Threads alive before the server exists, so that only threads created later are checked
		// at the end.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		server = new NetworkServer(TestSupport.VERSION, new InetSocketAddress("127.0.0.1", 4370), 2);
		// Index 0 is the default TCP channel on 4370, so the added channels get 1 and 2.
		assertEquals(1, server.addChannel(Commons.ChannelType.UDP, 4371));
		assertEquals(2, server.addChannel(Commons.ChannelType.TCP, 4372));
		// Nothing listens before start.
		assertFalse(accepts(4370));
		server.start();
		// Once the server is started, addChannel returns -1 and the count stays at 3.
		assertEquals(-1, server.addChannel(Commons.ChannelType.TCP, 4373));
		assertEquals(3, server.getChannelCount());
		// Registering a listener after start throws an Error, not an exception.
		assertThrows(Error.class, () -> server.addStateListener(new ServerEvents()));
		assertThrows(Error.class, () -> server.addMessageListener((s, m) -> { }, TestSupport.Chat.class));
		assertTrue(accepts(4370));
		assertTrue(accepts(4372));
		assertFalse(accepts(4373));

		server.stop();
		// Both TCP ports have to stop accepting after stop.
		await("ports closed", () -> !accepts(4370) && !accepts(4372));

		// A restart adds its channels again from index 0.
		assertEquals(0, server.addChannel(Commons.ChannelType.TCP, 4370));
		server.start();
		assertEquals(1, server.getChannelCount());
		assertTrue(accepts(4370));
		server.stop();
		// Cleared so that the AfterEach method does not stop the server again.
		server = null;
		// The codec threads that served the accepted sockets end with the server.
		await("codec threads ended", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> !before.contains(t) && t.getName().startsWith("defaultEventExecutorGroup")));
	}

	@Test
	public void pendingAndDisconnectingConnectionsTimeOut() throws Exception {
		ServerEvents serverEvents = new ServerEvents();
		server = TestSupport.startServer(4374, serverEvents);
		// Never updated, so it never registers its UDP channel and stays pending.
		ClientEvents pendingEvents = new ClientEvents();
		NetworkClient pending = new NetworkClient(TestSupport.VERSION, 2);
		pending.addStateListener(pendingEvents);
		assertTrue(pending.connect("127.0.0.1", 4374));
		await("pending", () -> server.getPendingConnections().size() == 1);
		NetworkClient connected = TestSupport.connect(4374, new ClientEvents(), null);
		await("connection", () -> server.getConnection(connected.getID()) != null);
		// The state a client leaves the connection in when it never sends its DisconnectMessage.
		AbstractConnection disconnecting = server.getConnection(connected.getID());
		disconnecting.setState(AbstractConnection.ClientStates.Disconnecting);

		// An update right away drops neither the pending connection nor the Disconnecting one.
		server.update(11);
		assertEquals(1, server.getPendingConnections().size());
		assertNotNull(server.getConnection(connected.getID()));
		Thread.sleep(2600);
		// After 2.6 s the next update removes both and reports each as disconnected.
		server.update(11);
		assertTrue(server.getPendingConnections().isEmpty());
		assertNull(server.getConnection(connected.getID()));
		assertTrue(serverEvents.has("disconnected:" + pending.getID()));
		assertTrue(serverEvents.has("disconnected:" + connected.getID()));
		// The pending client learns of the drop without being updated.
		await("pending client closed", () -> pendingEvents.has("disconnect"));
		assertEquals(AbstractClient.ClientStates.Disconnected, pending.getClientState());
	}
}
