/*
 * Drives TcpKernel and UdpKernel directly through a KernelAdapter, using plain JDK sockets as
 * peers. Bytes and packets are counted in both directions, broadcast reaches each endpoint, and
 * terminate frees the port. Freeing is shown by binding the port again afterwards, which throws
 * and fails the test if the kernel still holds it.
 */
package de.zenvano.network.kernel;

import de.zenvano.network.NetworkServer;
import de.zenvano.network.kernel.tcp.TcpKernel;
import de.zenvano.network.kernel.udp.UdpKernel;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The kernels of part 002 bind, read, write, count and release their port. Ports 4450 to 4459. */
public class KernelTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * Polls every 20 ms for up to 10 s; on timeout it fails through assertTrue with the
     * description.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /**
     * Builds the adapter around the given kernel and starts it; the reliable flag is true for TCP
     * and false for UDP here.
     */
    private static KernelAdapter start(Kernel kernel, boolean reliable) {
        // The server is only the adapter's owner here; it is never started.
        NetworkServer server = new NetworkServer(new InetSocketAddress(LOOPBACK, 4459), "kernel-test", 1, 1);
        KernelAdapter adapter = new KernelAdapter(server, kernel, reliable, 1);
        adapter.startUp();
        return adapter;
    }

    @Test
    public void tcpKernelReadsWritesCountsAndReleasesItsPort() throws Exception {
        TcpKernel kernel = new TcpKernel(0, new InetSocketAddress(LOOPBACK, 4450));
        KernelAdapter adapter = start(kernel, true);
        try (Socket socket = new Socket(LOOPBACK, 4450)) {
            socket.getOutputStream().write(new byte[] {1, 2, 3, 4, 5});
            // Five bytes from one write are counted as one received packet.
            await("read", () -> kernel.getBytesReceive() == 5);
            assertEquals(1, kernel.getPacketsReceive());

            // A null first argument excludes no endpoint.
            adapter.broadcast(null, ByteBuffer.wrap(new byte[] {9, 8, 7}));
            adapter.broadcast(null, ByteBuffer.wrap(new byte[] {6}));
            InputStream in = socket.getInputStream();
            socket.setSoTimeout(5000);
            // TCP joins the two broadcasts into one byte stream, 3 + 1 bytes in order.
            assertArrayEquals(new byte[] {9, 8, 7, 6}, in.readNBytes(4));
            // Counted per broadcast call: 2 packets and 4 bytes in all.
            await("counted", () -> kernel.getPacketsSend() == 2);
            assertEquals(4, kernel.getBytesSend());
        }
        adapter.terminate();
        // Binding again succeeds only if terminate released the port.
        new ServerSocket(4450, 1, LOOPBACK).close();
    }

    @Test
    public void udpKernelKeepsOneEndpointPerAddress() throws Exception {
        UdpKernel kernel = new UdpKernel(1, new InetSocketAddress(LOOPBACK, 4452));
        KernelAdapter adapter = start(kernel, false);
        try (DatagramSocket first = new DatagramSocket(0, LOOPBACK); DatagramSocket second = new DatagramSocket(0, LOOPBACK)) {
            first.setSoTimeout(5000);
            second.setSoTimeout(5000);
            InetSocketAddress target = new InetSocketAddress(LOOPBACK, 4452);
            first.send(new DatagramPacket(new byte[] {1, 2}, 2, target));
            first.send(new DatagramPacket(new byte[] {3}, 1, target));
            second.send(new DatagramPacket(new byte[] {4, 5, 6}, 3, target));
            // Three datagrams of 2 + 1 + 3 bytes, 6 in all.
            await("read", () -> kernel.getPacketsReceive() == 3);
            assertEquals(6, kernel.getBytesReceive());

            // Goes to one endpoint per source address, so each socket receives exactly one 2-byte
            // datagram.
            adapter.broadcast(null, ByteBuffer.wrap(new byte[] {7, 7}));
            DatagramPacket packet = new DatagramPacket(new byte[10], 10);
            first.receive(packet);
            assertEquals(2, packet.getLength());
            second.receive(packet);
            assertEquals(2, packet.getLength());
            // One datagram each: the two datagrams of the first socket share an endpoint.
            assertEquals(2, kernel.getPacketsSend());
            assertEquals(4, kernel.getBytesSend());
        }
        adapter.terminate();
        // Binding again succeeds only if terminate released the UDP port.
        new DatagramSocket(4452, LOOPBACK).close();
    }
}
