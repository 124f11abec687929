/*
 * Tests how connections end. It covers a client disconnect answered by the server, one forced by
 * the client's own timeout when no answer comes, and a kick carrying a reason. It also covers the
 * game and network version checks at registration. Each server test uses its own base port plus
 * the next two for its extra channels.
 */
package de.zenvano.network.server.core;

import de.zenvano.network.TestSupport;
import de.zenvano.network.TestSupport.ClientEvents;
import de.zenvano.network.TestSupport.ServerEvents;
import de.zenvano.network.client.core.ClientDisconnectHandler;
import de.zenvano.network.client.core.NetworkClient;
import de.zenvano.network.core.AbstractClient;
import de.zenvano.network.core.codec.TcpProtocolDecoder;
import de.zenvano.network.core.codec.TcpProtocolEncoder;
import de.zenvano.network.core.message.DisconnectMessage;
import de.zenvano.network.session.message.ClientRegisterMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static de.zenvano.network.TestSupport.await;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 6 to 8 of part 001: disconnect, kick, version checks. Ports 4330 to 4342. */
public class DisconnectTest {

	private NetworkServer server;

	@AfterEach
	public void stop() {
		// Stopping here frees the ports even when an assertion fails partway through.
		if (server != null) server.stop();
	}

	@Test
	public void clientDisconnectIsAnsweredByTheServer() throws Exception {
		ServerEvents serverEvents = new ServerEvents();
		server = TestSupport.startServer(4330, serverEvents);
		ClientEvents events = new ClientEvents();
		NetworkClient client = TestSupport.connect(4330, events, null);
		AtomicInteger handlerRuns = new AtomicInteger();

		// The handler runs once the disconnect completes, and the counter lets the test show that
		// it runs only once.
		client.disconnect(new ClientDisconnectHandler() {
			public void run() {
				handlerRuns.incrementAndGet();
			}
		});
		// No update calls happen here, so the server's answer alone completes the disconnect.
		await("client disconnect and its handler", () -> events.has("disconnect") && handlerRuns.get() > 0);
		await("server disconnect", () -> serverEvents.has("disconnected:" + client.getID()));
		assertEquals(AbstractClient.ClientStates.Disconnected, client.getClientState());
		assertTrue(server.getConnections().isEmpty());
		assertEquals(1, events.events.stream().filter("disconnect"::equals).count());
		// The 2.5 s timer no longer forces a second teardown.
		Thread.sleep(2600);
		// An update after 2.6 s gives the timer its chance to fire, and both the handler count and
		// the disconnect events have to stay at one.
		client.update(2);
		assertEquals(1, handlerRuns.get());
		assertEquals(1, events.events.stream().filter("disconnect"::equals).count());
	}

	@Test
	public void unansweredDisconnectIsForcedAfterItsTimeout() throws Exception {
		// A server that accepts and never answers.
		try (ServerSocket silent = new ServerSocket(4333, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
			ClientEvents events = new ClientEvents();
			NetworkClient client = new NetworkClient(TestSupport.VERSION, 2);
			client.addStateListener(events);
			assertTrue(client.connect("127.0.0.1", 4333));
			AtomicBoolean handlerRan = new AtomicBoolean();
			client.disconnect(new ClientDisconnectHandler() {
				public void run() {
					handlerRan.set(true);
				}
			});
			// An update right away does not end the disconnect, since 2.5 s have not yet passed.
			client.update(2);
			assertFalse(events.has("disconnect"));
			Thread.sleep(2600);
			// After 2.6 s this update forces the teardown, runs the handler and leaves the client
			// Disconnected.
			client.update(2);
			assertTrue(events.has("disconnect"));
			assertTrue(handlerRan.get());
			assertEquals(AbstractClient.ClientStates.Disconnected, client.getClientState());
		}
	}

	@Test
	public void kickTellsTheReasonThenBothEndsClose() {
		ServerEvents serverEvents = new ServerEvents();
		server = TestSupport.startServer(4334, serverEvents);
		ClientEvents events = new ClientEvents();
		NetworkClient client = TestSupport.connect(4334, events, null);
		// The test waits until the server lists the connection, because the kick below goes
		// through it.
		await("connection", () -> server.getConnection(client.getID()) != null);

		// The kick comes from the server side, with a reason that the client receives.
		server.getConnection(client.getID()).disconnect("Cheating");
		await("client disconnect", () -> events.has("disconnect"));
		// The kick event with its reason has to be recorded before the disconnect event.
		assertTrue(events.events.indexOf("kick:Cheating") < events.events.indexOf("disconnect"));
		await("server disconnect", () -> serverEvents.has("disconnected:" + client.getID()));
		assertNull(server.getConnection(client.getID()));
	}

	@Test
	public void wrongGameVersionIsKickedWithItsReason() {
		server = TestSupport.startServer(4337, new ServerEvents());
		ClientEvents events = new ClientEvents();
		// Any version other than TestSupport.VERSION triggers the kick.
		NetworkClient client = new NetworkClient("other-version", 2);
		client.addStateListener(events);
		assertTrue(client.connect("127.0.0.1", 4337));
		await("client disconnect", () -> events.has("disconnect"));
		// With state entries filtered out, exactly the kick with its reason followed by one
		// disconnect has to remain.
		assertEquals(List.of("kick:Invalid game version", "disconnect"), events.events.stream().filter(e -> !e.startsWith("state:")).toList());
		assertTrue(server.getConnections().isEmpty());
		// The rejected client is left in neither the connections nor the pending connections.
		assertTrue(server.getPendingConnections().isEmpty());
	}

	@Test
	public void wrongNetworkVersionIsToldBeforeTheSocketCloses() throws Exception {
		server = TestSupport.startServer(4340, new ServerEvents());
		// This pipeline is built with false, where the other codec tests use true. The register
		// message sent through it receives the "Invalid network version" answer asserted below.
		EmbeddedChannel codec = new EmbeddedChannel(new LengthFieldBasedFrameDecoder(65535, 0, 2, 0, 2), new TcpProtocolDecoder(false),
				new LengthFieldPrepender(2), new TcpProtocolEncoder(false));
		codec.writeOutbound(new ClientRegisterMessage(TestSupport.VERSION, 2));
		ByteBuf request = Unpooled.buffer();
		// The request is joined from the outbound buffers and then sent raw over a plain socket.
		for (ByteBuf part; (part = codec.readOutbound()) != null; ) request.writeBytes(part);

		try (Socket socket = new Socket("127.0.0.1", 4340)) {
			// The 5 s timeout makes readAllBytes fail instead of blocking if the server never
			// closes.
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(request.array(), 0, request.readableBytes());
			// Everything up to the end of stream: the server closes after its answer.
			InputStream in = socket.getInputStream();
			byte[] answer = in.readAllBytes();
			// The raw answer is decoded by the same pipeline that built the request.
			codec.writeInbound(Unpooled.wrappedBuffer(answer));
		}
		DisconnectMessage message = codec.readInbound();
		assertEquals("Invalid network version", message.reason);
	}
}
