package de.zenvano.network.kernel.tcp;

import de.zenvano.network.kernel.Endpoint;
import de.zenvano.network.kernel.Kernel;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One accepted TCP socket. Sends are queued and written by the kernel's selector thread.
 */
public class TcpEndpoint extends Endpoint {

    private final int id;
    private final TcpKernel kernel;
    private final SocketChannel socket;
    private final SocketAddress address;
    private final ConcurrentLinkedQueue<ByteBuffer> outbound = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private volatile boolean closing = false;

    public TcpEndpoint(int id, TcpKernel kernel, SocketChannel socket) throws IOException {
        this.id = id;
        this.kernel = kernel;
        this.socket = socket;
        this.address = socket.getRemoteAddress();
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
        return !closed.get() && socket.isConnected();
    }

    @Override
    public SocketAddress getAddress() {
        return address;
    }

    @Override
    public void send(ByteBuffer data) {
        send(data, true);
    }

    /**
     * Queues the whole backing array of data. immediate wakes the selector for it now; otherwise
     * it goes out with the kernel's next round.
     */
    @Override
    public void send(ByteBuffer data, boolean immediate) {
        if (closed.get() || closing)
            return;
        outbound.add(ByteBuffer.wrap(data.array()));
        kernel.requestWrite(this, immediate);
    }

    /**
     * disconnect closes at once; otherwise the socket closes once the queued data is written.
     */
    @Override
    public void close(boolean disconnect) {
        if (disconnect) {
            closeEndpoint();
        } else {
            closing = true;
            kernel.requestWrite(this, true);
        }
    }

    /**
     * Closes the socket and reports the close to the kernel, once.
     */
    @Override
    public void closeEndpoint() {
        if (closed.compareAndSet(false, true)) {
            closeSocket();
            kernel.endpointClosed(this);
        }
    }

    @Override
    public void terminate() {
        if (closed.compareAndSet(false, true))
            closeSocket();
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException ex) {
            // closing anyway
        }
    }

    SocketChannel getSocket() {
        return socket;
    }

    /**
     * Writes queued data until the socket takes no more; called by the selector thread.
     *
     * @return true when nothing is left to write
     */
    boolean flush() throws IOException {
        ByteBuffer buffer;
        while ((buffer = outbound.peek()) != null) {
            socket.write(buffer);
            if (buffer.hasRemaining())
                return false;
            outbound.poll();
            kernel.addBytesSend(buffer.capacity());
            kernel.addPacketsSend(1);
        }
        if (closing)
            closeEndpoint();
        return true;
    }
}
