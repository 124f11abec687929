package de.zenvano.network.kernel.udp;

import de.zenvano.network.kernel.Endpoint;
import de.zenvano.network.kernel.Kernel;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One remote address on a UDP kernel. Datagrams go out at once, from the calling thread.
 */
public class UdpEndpoint extends Endpoint {

    private final int id;
    private final UdpKernel kernel;
    private final SocketAddress address;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public UdpEndpoint(int id, UdpKernel kernel, SocketAddress address) {
        this.id = id;
        this.kernel = kernel;
        this.address = address;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public Kernel getKernel() {
        return kernel;
    }

    @Override
    public boolean isConnected() {
        return !closed.get();
    }

    @Override
    public SocketAddress getAddress() {
        return address;
    }

    /**
     * Sends the whole backing array of data as one datagram.
     */
    @Override
    public void send(ByteBuffer data) {
        if (!closed.get())
            kernel.send(address, ByteBuffer.wrap(data.array()));
    }

    @Override
    public void send(ByteBuffer data, boolean immediate) {
        send(data);
    }

    @Override
    public void close(boolean disconnect) {
        closeEndpoint();
    }

    /**
     * Forgets the remote address and reports the close to the kernel, once.
     */
    @Override
    public void closeEndpoint() {
        if (closed.compareAndSet(false, true))
            kernel.endpointClosed(this);
    }

    @Override
    public void terminate() {
        closed.set(true);
    }
}
