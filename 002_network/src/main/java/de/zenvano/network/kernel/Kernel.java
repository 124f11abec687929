package de.zenvano.network.kernel;

import de.zenvano.network.Network;
import de.zenvano.network.base.Connection;
import de.zenvano.network.message.RawPacket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a core base for packet centered socket operations.<br>
 * Communication (read, write, tcp handshake, etc.) is done by modifying a passed binary ByteBuffer.<br>
 * The Kernel does not care how you handle the information that you serialize into the ByteBuffer,<br>
 * neither does it matter if your text data or image data for example.<br>
 * <br>
 * Management of the Kernel (initialization, termination and write/accept handling) can be done by a KernelAdapter.<br>
 */

public abstract class Kernel extends Thread {

    protected final int id;
    protected final InetSocketAddress address;

    private volatile long bytesSend = 0;
    private volatile long bytesReceive = 0;
    private volatile long packetsSend = 0;
    private volatile long packetsReceive = 0;

    private volatile Network.ChannelType type;


    protected AtomicBoolean active = new AtomicBoolean(false);

    private AtomicInteger idcounter_endpoints = new AtomicInteger();

    private LinkedBlockingQueue<RawPacket> rawPackets = new LinkedBlockingQueue<RawPacket>();

    protected ConcurrentLinkedQueue<Endpoint> pendingCloseEvents = new ConcurrentLinkedQueue<Endpoint>();

    protected KernelAdapter adapter;


    public Kernel(int id, InetSocketAddress address) {
        this.id = id;
        this.address = address;

    }

    /**
     * Sets up your Kernel. Commonly binds to a given port.<br>
     *
     * @throws IOException
     */
    abstract public void initialize() throws IOException;


    /**
     * Destroys your Kernel.<br>
     *
     * @throws IOException
     * @throws InterruptedException
     */
    abstract public void terminate() throws IOException, InterruptedException;


    public boolean isActive() {
        return active.get();
    }


    protected int getNextEndpointId() {

        return idcounter_endpoints.getAndIncrement();

    }


    public int getKernelId() {

        return id;
    }


    public InetSocketAddress getAddress() {

        return address;
    }


    public abstract void wakeupSelector();


    /**
     * Adds a RawPacket that contains message data and where it is sent from.
     *
     * @param rawPacket The packet that you want to add.
     * @throws IOException
     */
    protected void addRawPacket(RawPacket rawPacket) throws IOException {
        if (!rawPackets.offer(rawPacket)) throw new IOException("Cannot add RawPacket");
    }


    public boolean hasRawPackets() {

        return !rawPackets.isEmpty();
    }


    public int getRawPacketsCount() {

        return rawPackets.size();
    }


    /**
     * Reads from the input queue / stream.<br>
     *
     * @return RawPacket that contains a MessageHeader and ByteBuffer data or null if no data available.
     * @throws InterruptedException
     */
    public RawPacket read() throws InterruptedException {
        return rawPackets.poll();
    }


    /**
     * Sets an adapter for this Kernel.
     *
     * @param adapter KernelAdapter for this Kernel.
     */
    public void setAdapter(KernelAdapter adapter) {
        this.adapter = adapter;
    }


    public KernelAdapter getAdapter() {
        return adapter;
    }

    public long getPacketsReceive() {
        return packetsReceive;
    }

    public long getBytesReceive() {
        return bytesReceive;
    }

    public long getPacketsSend() {
        return packetsSend;
    }

    public long getBytesSend() {
        return bytesSend;
    }

    public void addBytesSend(int count) {
        bytesSend = bytesSend + count;
    }

    public void addPacketsSend(int count) {
        packetsSend = packetsSend + count;
    }

    public void addBytesReceive(int count) {
        bytesReceive = bytesReceive + count;
    }

    public void addPacketsReceive(int count) {
        packetsReceive = packetsReceive + count;
    }

    protected void setType(Network.ChannelType type) {
        this.type = type;
    }

    public Network.ChannelType getType() {
        return type;
    }

    /***
     * Send the same data to all connections regardless of connection state.
     */
    public abstract void broadcast(Connection exclusion, ByteBuffer data);

}
