/*
 * A daemon thread takes encoded buffers from sendPending, which ConnectorAdapter.send fills, and
 * writes them to the connector one at a time in queue order. take blocks while the queue is empty.
 */
package de.zenvano.network.connector;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectorWriteThread extends Thread {

    private ConnectorAdapter adapter;
    private Connector connector;
    private AtomicBoolean active = new AtomicBoolean(false);

    private ByteBuffer wakeupBuffer = ByteBuffer.allocate(0);

    protected LinkedBlockingQueue<ByteBuffer> sendPending = new LinkedBlockingQueue<>();

    public ConnectorWriteThread(ConnectorAdapter adapter, Connector connector) {
        this.adapter = adapter;
        this.connector = connector;
        this.setDaemon(true);
        this.setName("ConnectorWriteThread Type:" + this.adapter.getType().name() + " Port:" + this.adapter.getPort());
    }

    public void open() {
        this.active.set(true);
        this.start();
    }

    public void close() {
        this.active.set(false);
        this.sendPending.clear();
        // Pending data is dropped. The empty wakeup buffer then unblocks take, so the loop sees
        // the cleared flag and exits.
        this.sendPending.add(this.wakeupBuffer);
    }

    @Override
    public void run() {
        while (this.active.get()) {
            try {
                ByteBuffer buffer = this.sendPending.take();
                // The zero-capacity wakeup buffer is skipped, so it never reaches the connector.
                if (buffer != null && buffer.capacity() != 0)
                    this.connector.write(buffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
