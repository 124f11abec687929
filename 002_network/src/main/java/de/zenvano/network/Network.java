package de.zenvano.network;

import java.nio.ByteBuffer;

/**
 * Shared definitions of the network: the channel types and a per-thread scratch buffer that
 * messages are serialized into before they are copied out as one frame.
 */
public class Network {

    public enum ChannelType {
        TCP,
        UDP
    }

    /**
     * One heap buffer per thread, large enough for the biggest frame (its length prefix is an
     * unsigned short).
     */
    public static final ThreadLocal<ByteBuffer> sharedBuffer = ThreadLocal.withInitial(() -> ByteBuffer.allocate(65537));
}
