/*
 * Connects a UDP datagram socket to one remote host and port, and moves packets through it for the
 * Connector contract. start opens a socket on a local port chosen by the system and connects it.
 * read blocks for one datagram, and write sends a buffer's backing array. close clears the
 * connected flag before closing the socket, so a read that is blocked at that moment ends without
 * printing an error. reconnect swaps in a fresh socket bound to the same remote address.
 */
package de.zenvano.network.connector.udp;

import de.zenvano.network.connector.Connector;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class UdpConnector extends Connector {

    private DatagramSocket socket;
    private SocketAddress remoteAddress;
    private InetAddress address;
    private int port;

    private AtomicBoolean connected = new AtomicBoolean(false);

    @Override
    public boolean start(InetAddress address, int port) {

        System.out.println("UDP " + address + "  " + port);

        try {
            // Port 0 lets the system pick any free local port, and connect limits this socket to
            // the one remote address.
            this.socket = new DatagramSocket(0);

            remoteAddress = new InetSocketAddress(address, port);

            this.socket.connect(remoteAddress);

            this.connected.set(true);
            this.address = address;
            this.port = port;
        } catch (SocketException e) {

            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * The new socket is connected before the old one is closed, so a read blocked on the old
     * socket fails with -1 and later reads use the new socket.
     */
    public void reconnect() {

        try {
            DatagramSocket old = this.socket;
            this.socket = new DatagramSocket(0);

            this.socket.connect(remoteAddress);
            old.close();

        } catch (SocketException e) {

            e.printStackTrace();

        }
    }

    @Override
    public boolean isConnected() {
        return connected.get();
    }

    @Override
    public void close() {

        this.connected.set(false);

        this.socket.close();
    }

    @Override
    public boolean available() {
        // A UDP read simply blocks in receive, so this always reports true.
        return true;
    }

    @Override
    public int read(byte[] store) {

        try {

            DatagramPacket packet = new DatagramPacket(store, store.length);

            this.socket.receive(packet);

            // The result is the size of the received datagram; anything beyond store.length is cut
            // off by the socket.
            return packet.getLength();

        } catch (Exception e) {

            // After close the flag is false, so the exception thrown by the closed socket is
            // silenced.
            if (connected.get()) {
                System.out.println("UDP READ ERROR");
                e.printStackTrace();
            }

            return -1;
        }

    }

    @Override
    public void write(ByteBuffer data) {

        try {

            byte[] array = data.array();

            DatagramPacket packet = new DatagramPacket(array, 0, array.length, socket.getRemoteSocketAddress());

            socket.send(packet);

        } catch (Exception e) {

            if (connected.get()) {

                e.printStackTrace();

            }
        }
    }

    @Override
    public int getPort() {
        // This is the remote port given to start, not the local port.
        return port;
    }
}
