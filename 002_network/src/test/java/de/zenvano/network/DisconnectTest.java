/*
 * Runs a server and clients over loopback and checks each way a connection can end, making sure
 * each path frees the client id and raises its events the expected number of times. Where the
 * server side has to misbehave, a bare ServerSocket accepts the client, and the test writes or
 * reads the raw stream itself.
 */
package de.zenvano.network;

import de.zenvano.network.Network.ChannelType;
import de.zenvano.network.TestSupport.ClientEvents;
import de.zenvano.network.TestSupport.ServerEvents;
import de.zenvano.network.base.MessageProtocol;
import de.zenvano.network.message.ServerInfoMessage;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static de.zenvano.network.TestSupport.LOOPBACK;
import static de.zenvano.network.TestSupport.await;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 18 to 20 and 22 (client side) of part 002: disconnect, version mismatch, connect errors, bad data. Ports 4540 to 4552. */
public class DisconnectTest {

    private NetworkServer server;

    /**
     * Stops a server the test left running; a test that already stopped it sets the field to null
     * so it is not stopped twice.
     */
    @AfterEach
    public void stop() {
        if (server != null) server.stopServer();
    }

    @Test
    public void everyWayOfLeavingRemovesTheConnectionOnceAndFreesItsId() {
        ServerEvents serverEvents = new ServerEvents();
        server = TestSupport.startServer(4540, serverEvents, null, ChannelType.TCP, ChannelType.UDP);

        ClientEvents events = new ClientEvents();
        NetworkClient client = TestSupport.connect(4540, events, null);
        int id = client.getId();
        client.disconnect(false);
        await("removed", () -> serverEvents.has("removed:" + id));
        await("client disconnect", () -> events.has("disconnect"));
        assertNull(server.getConnection(id));

        // The freed id is handed out again.
        ClientEvents forcedEvents = new ClientEvents();
        NetworkClient forced = TestSupport.connect(4540, forcedEvents, null);
        assertEquals(id, forced.getId());
        forced.disconnect(true);
        // Checked without await, so with true the disconnect event must already have fired when
        // disconnect returns.
        assertTrue(forcedEvents.has("disconnect"));
        await("removed again", () -> serverEvents.count("removed:" + id) == 2);

        ClientEvents resetEvents = new ClientEvents();
        NetworkClient reset = TestSupport.connect(4540, resetEvents, null);
        // reset ends the connection on the server side while the client raises no disconnect
        // event, as checked below.
        reset.reset();
        await("removed after reset", () -> serverEvents.count("removed:" + id) == 3);
        assertFalse(reset.isConnected());

        // Stopping the server closes the client.
        ClientEvents lastEvents = new ClientEvents();
        TestSupport.connect(4540, lastEvents, null);
        server.stopServer();
        // Nulled so stop() does not stop the server a second time.
        server = null;
        await("disconnect on stop", () -> lastEvents.has("disconnect"));

        // Each client that disconnected or lost the server got exactly one disconnect event; the
        // three removals are the disconnect(false), disconnect(true) and reset cases.
        for (ClientEvents e : List.of(events, forcedEvents, lastEvents))
            assertEquals(1, e.count("disconnect"));
        assertEquals(0, resetEvents.count("disconnect"));
        assertEquals(3, serverEvents.count("removed:" + id));
    }

    @Test
    public void versionMismatchIsAKickWithItsReason() {
        server = TestSupport.startServer(4545, new ServerEvents(), null);
        ClientEvents events = new ClientEvents();
        // Any version other than TestSupport.VERSION; the TCP connect still succeeds, and the kick
        // with its reason comes afterwards.
        NetworkClient client = new NetworkClient("other-version");
        client.addClientStateListener(events);
        assertTrue(client.connectToServer(LOOPBACK, 4545));
        await("kick", () -> events.has("kick:Client/Server version mismatch"));
        assertFalse(client.isConnected());
    }

    @Test
    public void connectErrorsLeaveNoSocketOpen() throws Exception {
        ClientEvents events = new ClientEvents();
        NetworkClient client = new NetworkClient(TestSupport.VERSION);
        client.addClientStateListener(events);
        // Nothing listens on 4547, so the connect fails and connectError is the only event raised.
        assertFalse(client.connectToServer(LOOPBACK, 4547));
        assertEquals(List.of("connectError"), events.events);

        // A version too long to send: the socket already opened is closed again.
        try (ServerSocket fake = new ServerSocket(4549, 1, LOOPBACK)) {
            ClientEvents tooLongEvents = new ClientEvents();
            // 65535 one-byte characters, one more than the 0xFFFE bytes that StringSerializer
            // writes.
            NetworkClient tooLong = new NetworkClient("v".repeat(0xFFFF));
            tooLong.addClientStateListener(tooLongEvents);
            assertFalse(tooLong.connectToServer(LOOPBACK, 4549));
            assertEquals(List.of("connectError"), tooLongEvents.events);
            // The client connected before failing, so accept still gets its socket; read returning
            // -1 shows the client closed it, and the timeout turns an open socket into a failure
            // instead of a hang.
            try (Socket socket = fake.accept()) {
                socket.setSoTimeout(5000);
                assertEquals(-1, socket.getInputStream().read());
            }
        }

        // Channel 3 cannot open: channel 2, already open, is closed again.
        try (ServerSocket fake = new ServerSocket(4550, 1, LOOPBACK); ServerSocket extra = new ServerSocket(4551, 1, LOOPBACK)) {
            ClientEvents extraEvents = new ClientEvents();
            NetworkClient withExtras = new NetworkClient(TestSupport.VERSION);
            withExtras.addClientStateListener(extraEvents);
            assertTrue(withExtras.connectToServer(LOOPBACK, 4550));
            try (Socket control = fake.accept()) {
                // Port 4551 has a listener and 4552 has none, so the client opens the first extra
                // channel and fails on the second.
                ServerInfoMessage info = new ServerInfoMessage(1, new int[] {2, 4551, 3, 4552}, new int[0], "uuid");
                control.getOutputStream().write(MessageProtocol.messageToBuffer(info, Network.sharedBuffer.get()).array());
                try (Socket opened = extra.accept()) {
                    opened.setSoTimeout(5000);
                    InputStream in = opened.getInputStream();
                    // Reads until end of stream, that is until the client closes this channel; the
                    // 5-second timeout bounds the wait.
                    while (in.read(new byte[256]) >= 0) {
                        // its registration, then the end of the stream
                    }
                }
            }
            await("connect error", () -> extraEvents.has("connectError"));
        }
    }

    @Test
    public void clientClosesAfterTooMuchBadData() throws Exception {
        try (ServerSocket fake = new ServerSocket(4548, 1, LOOPBACK)) {
            NetworkClient client = new NetworkClient(TestSupport.VERSION);
            assertTrue(client.connectToServer(LOOPBACK, 4548));
            try (Socket socket = fake.accept()) {
                // A 5 ms timeout makes each idle read end quickly, and every timeout sends one
                // more bad four-byte frame.
                socket.setSoTimeout(5);
                InputStream in = socket.getInputStream();
                int sent = 0;
                while (true) {
                    try {
                        // A negative read means the client closed the socket, which ends the loop.
                        if (in.read(new byte[256]) < 0) break;
                    } catch (SocketTimeoutException e) {
                        // Fails once 2000 frames have gone out with the socket still open.
                        assertTrue(sent < 2000, "still open after " + sent + " bad frames");
                        socket.getOutputStream().write(new byte[] {0, 2, 0x12, 0x34});
                        sent++;
                    }
                }
                // Each error takes at least one frame; reset() zeroes the counter once the client closed.
                assertTrue(sent > 50, "closed after " + sent + " bad frames");
            }
        }
    }
}
