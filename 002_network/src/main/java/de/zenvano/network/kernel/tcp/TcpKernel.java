/*
 * A NIO TCP server run on a single selector thread. initialize binds the socket, registers it for
 * accepts and starts the thread; terminate clears active, wakes the selector and joins the thread.
 * Other threads never change selection keys. requestWrite queues the endpoint, and the loop turns
 * on OP_WRITE for it before the next select. Each read becomes a RawPacket plus a READ event for
 * the adapter. Each close is queued in pendingCloseEvents with a CLOSE event.
 */
package de.zenvano.network.kernel.tcp;

import de.zenvano.network.Network;
import de.zenvano.network.base.Connection;
import de.zenvano.network.kernel.Endpoint;
import de.zenvano.network.kernel.Kernel;
import de.zenvano.network.kernel.KernelAdapter;
import de.zenvano.network.message.RawPacket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A NIO TCP server on one selector thread: it accepts, reads into RawPackets for its adapter and
 * writes what its endpoints queue.
 */
public class TcpKernel extends Kernel {

    private Selector selector;
    private ServerSocketChannel serverChannel;
    /**
     * Reused by every read on the selector thread. One read yields at most 8192 bytes, so a frame
     * can arrive split across several RawPackets.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocate(8192);
    /**
     * Used as a concurrent set: broadcast iterates it from other threads while accept and
     * endpointClosed change it.
     */
    private final ConcurrentHashMap<TcpEndpoint, Boolean> endpoints = new ConcurrentHashMap<>();
    /**
     * An endpoint may be queued more than once; each entry just sets the same interest ops again.
     */
    private final ConcurrentLinkedQueue<TcpEndpoint> writeRequests = new ConcurrentLinkedQueue<>();

    private static final Logger logger = Logger.getLogger(TcpKernel.class.getName());

    public TcpKernel(int id, InetSocketAddress address) {
        super(id, address);
        setType(Network.ChannelType.TCP);
        setName("TcpKernel Port:" + address.getPort());
        setDaemon(true);
    }

    @Override
    public void initialize() throws IOException {
        selector = Selector.open();
        serverChannel = ServerSocketChannel.open();
        serverChannel.bind(address);
        serverChannel.configureBlocking(false);
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);
        // Set before start so the run loop does not exit at once.
        active.set(true);
        start();
    }

    @Override
    public void terminate() throws IOException, InterruptedException {
        active.set(false);
        wakeupSelector();
        // Waits at most 2 seconds; run's finally block terminates the endpoints and closes the
        // channels.
        join(2000);
    }

    @Override
    public void wakeupSelector() {
        if (selector != null)
            selector.wakeup();
    }

    void requestWrite(TcpEndpoint endpoint, boolean immediate) {
        writeRequests.add(endpoint);
        // Without a wakeup, the OP_WRITE change waits until the selector returns for some other
        // reason.
        if (immediate)
            wakeupSelector();
    }

    /**
     * Reports a closed endpoint to the adapter with one CLOSE event.
     */
    void endpointClosed(TcpEndpoint endpoint) {
        endpoints.remove(endpoint);
        pendingCloseEvents.add(endpoint);
        adapter.addAdapterEvent(KernelAdapter.Events.CLOSE);
    }

    @Override
    public void broadcast(Connection exclusion, ByteBuffer data) {
        for (TcpEndpoint endpoint : endpoints.keySet()) {
            // Compared by identity; an endpoint with no hosted connection still receives the data
            // when an exclusion is given.
            if (exclusion == null || endpoint.getHostedConnection() != exclusion)
                endpoint.send(data);
        }
    }

    @Override
    public void run() {
        try {
            while (active.get()) {
                TcpEndpoint request;
                while ((request = writeRequests.poll()) != null) {
                    SelectionKey key = request.getSocket().keyFor(selector);
                    if (key != null && key.isValid())
                        key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                }

                // Blocks until a key is ready or requestWrite or terminate calls wakeup.
                selector.select();

                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    // Removed so the key is not handled again after the next select.
                    keys.remove();
                    try {
                        if (key.isAcceptable())
                            accept();
                        else {
                            if (key.isReadable())
                                read((TcpEndpoint) key.attachment());
                            // isValid is checked because read may just have closed the endpoint
                            // and cancelled the key. Once flush empties the queue, OP_WRITE is
                            // dropped so select does not keep returning for an always-writable
                            // socket.
                            if (key.isValid() && key.isWritable() && ((TcpEndpoint) key.attachment()).flush())
                                key.interestOps(SelectionKey.OP_READ);
                        }
                    } catch (IOException | CancelledKeyException ex) {
                        // The server channel's key has no attachment, so a failed accept closes no
                        // endpoint.
                        if (key.attachment() != null)
                            ((Endpoint) key.attachment()).closeEndpoint();
                    }
                }
            }
        } catch (Exception ex) {
            // Exceptions raised while shutting down are not logged.
            if (active.get())
                logger.log(Level.SEVERE, "TcpKernel stopped", ex);
        } finally {
            // terminate reports no CLOSE events, unlike closeEndpoint.
            for (TcpEndpoint endpoint : endpoints.keySet())
                endpoint.terminate();
            try {
                serverChannel.close();
                selector.close();
            } catch (IOException ex) {
                logger.log(Level.WARNING, "Closing TcpKernel", ex);
            }
        }
    }

    private void accept() throws IOException {
        SocketChannel socket = serverChannel.accept();
        // A non-blocking accept returns null when no connection is waiting.
        if (socket == null)
            return;
        socket.configureBlocking(false);
        // Turns off Nagle batching so small frames go out without delay.
        socket.socket().setTcpNoDelay(true);
        TcpEndpoint endpoint = new TcpEndpoint(getNextEndpointId(), this, socket);
        endpoints.put(endpoint, Boolean.TRUE);
        socket.register(selector, SelectionKey.OP_READ, endpoint);
    }

    private void read(TcpEndpoint endpoint) throws IOException {
        readBuffer.clear();
        int size = endpoint.getSocket().read(readBuffer);
        if (size < 0) {
            endpoint.closeEndpoint();
            return;
        }
        if (size == 0)
            return;
        addBytesReceive(size);
        addPacketsReceive(1);
        // Copies exactly size bytes, because readBuffer is overwritten by the next read.
        addRawPacket(new RawPacket(endpoint, Arrays.copyOf(readBuffer.array(), size), true));
        adapter.addAdapterEvent(KernelAdapter.Events.READ);
    }
}
