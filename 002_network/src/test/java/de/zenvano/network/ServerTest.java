/*
 * Checks NetworkServer's start and stop rules and its handling of misbehaving peers, using real
 * loopback sockets. Channel setup is accepted only before start and only on unused ports. Start
 * binds TCP and UDP on every configured port, and stop releases them all. A second test talks to
 * the server through raw sockets to show that it closes connections that send undecodable frames
 * or never finish their handshake. Each test keeps its server in a field, so the after-each hook
 * stops it even when an assertion fails first.
 */
package de.zenvano.network;

import de.zenvano.network.Network.ChannelType;
import de.zenvano.network.TestSupport.Chat;
import de.zenvano.network.TestSupport.ServerEvents;
import de.zenvano.network.base.MessageProtocol;
import de.zenvano.network.message.ClientRegisterChannelMessage;
import de.zenvano.network.message.ClientRegisterMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static de.zenvano.network.TestSupport.LOOPBACK;
import static de.zenvano.network.TestSupport.await;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 13 and 22 (server side) of part 002: start and stop rules, pending timeout, bad data. Ports 4500 to 4509. */
public class ServerTest {

    /**
     * Set back to null by a test that has already stopped the server itself, so the hook does not
     * stop it a second time.
     */
    private NetworkServer server;

    @AfterEach
    public void stop() {
        if (server != null) server.stopServer();
    }

    /**
     * Probes whether the TCP port is taken by trying to bind it on loopback. A failed bind means
     * another socket holds it. A successful probe socket is closed right away by
     * try-with-resources, so the probe never keeps the port.
     */
    private static boolean tcpBound(int port) {
        try (ServerSocket socket = new ServerSocket(port, 1, LOOPBACK)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Same probe for UDP: binding a datagram socket to the port fails only while someone else
     * holds it.
     */
    private static boolean udpBound(int port) {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(LOOPBACK, port))) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    @Test
    public void kernelsBindOnStartLockAndReleaseOnStop() {
        // The main address carries the first TCP and UDP channel, so port 4500 is in use as soon
        // as the server is configured, not only once it starts.
        server = new NetworkServer(new InetSocketAddress(LOOPBACK, 4500), TestSupport.VERSION, 1, 1);
        server.addChannel(4501, ChannelType.TCP);
        server.addChannel(4501, 1, ChannelType.UDP);
        // Reusing the main port for another channel is refused, as is a second UDP channel on 4501
        // in the next line.
        assertThrows(IllegalStateException.class, () -> server.addChannel(4500, ChannelType.TCP));
        assertThrows(IllegalStateException.class, () -> server.addChannel(4501, ChannelType.UDP));
        // Configuration alone binds nothing; the kernels bind only in startServer.
        assertFalse(tcpBound(4500));

        server.startServer();
        assertTrue(server.isRunning());
        // After start, both the main port and 4501 are bound for TCP as well as UDP.
        assertTrue(tcpBound(4500) && udpBound(4500) && tcpBound(4501) && udpBound(4501));
        // Once the server runs, every configuration call throws an Error rather than an exception,
        // so listeners must be added before start.
        assertThrows(Error.class, () -> server.addChannel(4502, ChannelType.TCP));
        assertThrows(Error.class, () -> server.addStateListener(new ServerEvents()));
        assertThrows(Error.class, () -> server.addMessageListener((s, m) -> { }, Chat.class));

        server.stopServer();
        assertFalse(server.isRunning());
        // Stop must release all four bindings, otherwise a later server could not reuse these
        // ports.
        assertFalse(tcpBound(4500) || udpBound(4500) || tcpBound(4501) || udpBound(4501));
        server = null;
    }

    /**
     * Opens a TCP connection to the main port and writes one framed ClientRegisterMessage with the
     * shared test version. The caller owns the returned socket and must close it.
     */
    private static Socket register(int port) throws Exception {
        Socket socket = new Socket(LOOPBACK, port);
        ClientRegisterMessage register = new ClientRegisterMessage();
        register.version = TestSupport.VERSION;
        socket.getOutputStream().write(MessageProtocol.messageToBuffer(register, Network.sharedBuffer.get()).array());
        return socket;
    }

    /** Reads what has arrived; true once the server has closed the socket. */
    private static boolean closedByServer(Socket socket) throws IOException {
        // Relies on the caller's read timeout: a read of -1 means the server ended the stream,
        // while a timeout means nothing more arrived and the socket is still open. Without a
        // timeout this would block for good.
        InputStream in = socket.getInputStream();
        try {
            while (true) {
                if (in.read(new byte[256]) < 0) return true;
            }
        } catch (SocketTimeoutException e) {
            return false;
        }
    }

    @Test
    public void badDataAndUnfinishedHandshakesAreClosed() throws Exception {
        ServerEvents events = new ServerEvents();
        server = TestSupport.startServer(4505, events, null);

        // A client that sends only undecodable frames after its registration.
        try (Socket garbage = register(4505)) {
            // A short timeout keeps each closedByServer probe to about 5 ms per loop.
            garbage.setSoTimeout(5);
            int sent = 0;
            while (!closedByServer(garbage)) {
                assertTrue(sent < 2000, "still open after " + sent + " bad frames");
                // A whole frame whose two-byte length prefix says 2 and whose class id is unknown,
                // so the server fails to decode every one of them.
                garbage.getOutputStream().write(new byte[] {0, 2, 0x12, 0x34});
                sent++;
            }
            // The lower bound shows that the server does not drop a client on its first bad frame;
            // the upper bound in the loop shows that it does drop it eventually.
            assertTrue(sent > 50, "closed after " + sent + " bad frames");
        }
        await("first client removed", () -> events.has("removed:1"));

        // A client that registers on TCP and UDP but never completes its handshake is closed by
        // the ping thread after 30 s, and removed once its last endpoint is gone.
        long start = System.currentTimeMillis();
        // Expecting "pending:1" twice means this second client gets id 1 again, the id freed by
        // the removed first client.
        try (Socket pending = register(4505); DatagramSocket udp = new DatagramSocket(0, LOOPBACK)) {
            // Longer than the 30 s handshake limit, so the read loop below ends by the server
            // closing the stream, not by a timeout.
            pending.setSoTimeout(40000);
            await("pending", () -> events.count("pending:1") == 2);
            // Registers a UDP endpoint for connection id 1 by sending the channel registration
            // from the datagram socket to the main port.
            byte[] channel = MessageProtocol.messageToBuffer(new ClientRegisterChannelMessage((byte) 1, 1), Network.sharedBuffer.get()).array();
            udp.send(new DatagramPacket(channel, channel.length, LOOPBACK, 4505));
            udp.setSoTimeout(5000);
            // Waits for the server's UDP reply, so the UDP endpoint is known before the handshake
            // is left unfinished.
            udp.receive(new DatagramPacket(new byte[96], 96));
            InputStream in = pending.getInputStream();
            while (in.read(new byte[256]) >= 0) {
                // the ServerInfoMessage, then the end of the stream
            }
        }
        long waited = System.currentTimeMillis() - start;
        // The window around 30 s allows for the ping thread's check interval and for scheduling
        // delay.
        assertTrue(waited > 27000 && waited < 36000, "closed after " + waited + " ms");
        // Two removals of id 1 are counted: the first client's and this one's.
        await("pending client removed", () -> events.count("removed:1") == 2);
    }
}
