/*
 * Serves UDP on its own thread. initialize binds the channel and starts that thread. run then
 * turns each datagram into a RawPacket for the sender's endpoint, creating the endpoint if needed,
 * and raises a READ event. terminate clears the active flag before it closes the channel, so the
 * receive that then fails is neither logged nor retried.
 */
package de.zenvano.network.kernel.udp;

import de.zenvano.network.Network;
import de.zenvano.network.base.Connection;
import de.zenvano.network.kernel.Kernel;
import de.zenvano.network.kernel.KernelAdapter;
import de.zenvano.network.message.RawPacket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A UDP server: its thread receives each datagram into a RawPacket for its adapter, with one
 * endpoint per remote address.
 */
public class UdpKernel extends Kernel {

    private DatagramChannel channel;
    /**
     * Only the receiving thread uses this buffer, and it is reused for each datagram; 65536 bytes
     * hold any UDP payload.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocate(65536);
    /**
     * Concurrent because the receiving thread adds endpoints while other threads remove and
     * iterate them.
     */
    private final ConcurrentHashMap<SocketAddress, UdpEndpoint> endpoints = new ConcurrentHashMap<>();

    private static final Logger logger = Logger.getLogger(UdpKernel.class.getName());

    public UdpKernel(int id, InetSocketAddress address) {
        super(id, address);
        setType(Network.ChannelType.UDP);
        setName("UdpKernel Port:" + address.getPort());
        // As a daemon thread it does not keep the JVM running.
        setDaemon(true);
    }

    @Override
    public void initialize() throws IOException {
        channel = DatagramChannel.open();
        channel.bind(address);
        active.set(true);
        start();
    }

    /**
     * Closing the channel ends the blocking receive and releases the port.
     */
    @Override
    public void terminate() throws IOException, InterruptedException {
        active.set(false);
        // Endpoints are only marked closed here, so none of them raises a CLOSE event during
        // shutdown.
        for (UdpEndpoint endpoint : endpoints.values())
            endpoint.terminate();
        endpoints.clear();
        if (channel != null)
            channel.close();
        // Waits at most two seconds for run to leave its loop.
        join(2000);
    }

    /**
     * The receive blocks without a selector, so there is nothing to wake.
     */
    @Override
    public void wakeupSelector() {
    }

    void send(SocketAddress target, ByteBuffer data) {
        try {
            // Endpoints send from their callers' threads, so this lock keeps sends from several
            // threads one at a time; send needs initialize to have set the channel first.
            synchronized (channel) {
                channel.send(data, target);
            }
            addBytesSend(data.capacity());
            addPacketsSend(1);
        } catch (IOException ex) {
            if (active.get())
                logger.log(Level.WARNING, "Unable to send to " + target, ex);
        }
    }

    /**
     * Removes the endpoint and reports it to the adapter with one CLOSE event.
     */
    void endpointClosed(UdpEndpoint endpoint) {
        // The two-argument remove leaves in place a newer endpoint that is already mapped to the
        // same address.
        endpoints.remove(endpoint.getAddress(), endpoint);
        pendingCloseEvents.add(endpoint);
        adapter.addAdapterEvent(KernelAdapter.Events.CLOSE);
    }

    @Override
    public void broadcast(Connection exclusion, ByteBuffer data) {
        for (UdpEndpoint endpoint : endpoints.values()) {
            if (exclusion == null || endpoint.getHostedConnection() != exclusion)
                endpoint.send(data);
        }
    }

    @Override
    public void run() {
        while (active.get()) {
            try {
                readBuffer.clear();
                SocketAddress sender = channel.receive(readBuffer);
                UdpEndpoint endpoint = endpoints.computeIfAbsent(sender, a -> new UdpEndpoint(getNextEndpointId(), this, a));
                addBytesReceive(readBuffer.position());
                addPacketsReceive(1);
                // readBuffer is reused for the next datagram, so the packet gets its own copy of
                // the first position bytes; a 12-byte datagram gives a 12-byte array.
                addRawPacket(new RawPacket(endpoint, Arrays.copyOf(readBuffer.array(), readBuffer.position()), false));
                adapter.addAdapterEvent(KernelAdapter.Events.READ);
            } catch (IOException ex) {
                if (active.get())
                    logger.log(Level.WARNING, "UdpKernel receive", ex);
            }
        }
    }
}
