package de.zenvano.network.base;

import de.zenvano.network.message.Message;
import de.zenvano.network.serializing.Serializer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Frames messages: an unsigned 16-bit length, then the class id and body that Serializer writes.
 * An instance cuts frames out of a stream (TCP) or a datagram (UDP) and keeps a partial frame for
 * the next call.
 */
public class MessageProtocol {

    private ByteBuffer current = ByteBuffer.allocate(1024);
    private final LinkedList<Message> messages = new LinkedList<>();
    private final LinkedList<byte[]> rawData = new LinkedList<>();

    /**
     * Serializes the message into target and returns a new buffer whose backing array is exactly
     * the frame, so callers may write array() and count capacity().
     */
    public static ByteBuffer messageToBuffer(Message message, ByteBuffer target) throws IOException {
        target.clear();
        target.position(2);
        Serializer.write(target, message);
        target.putShort(0, (short) (target.position() - 2));
        return ByteBuffer.wrap(Arrays.copyOf(target.array(), target.position()));
    }

    /**
     * Appends the remaining bytes of buffer and decodes every frame they complete.
     *
     * @return how many messages this call completed
     * @throws IOException for a frame that could not be decoded; the bytes after it stay until
     *                     the next call or resetCurrent
     */
    public synchronized int addBuffer(ByteBuffer buffer) throws IOException {
        if (current.remaining() < buffer.remaining()) {
            ByteBuffer larger = ByteBuffer.allocate(current.position() + buffer.remaining());
            current.flip();
            larger.put(current);
            current = larger;
        }
        current.put(buffer);
        current.flip();

        int count = 0;
        try {
            while (current.remaining() >= 2) {
                int length = current.getShort(current.position()) & 0xFFFF;
                if (current.remaining() < 2 + length)
                    break;
                current.position(current.position() + 2);
                ByteBuffer frame = current.slice();
                frame.limit(length);
                current.position(current.position() + length);

                Message message = Serializer.read(frame);
                if (message == null)
                    throw new IOException("Undecodable message of " + length + " bytes");
                messages.add(message);
                count++;
            }
        } finally {
            current.compact();
        }
        return count;
    }

    /**
     * @return the next decoded message, or null
     */
    public synchronized Message getMessage() {
        return messages.poll();
    }

    /**
     * Queues received bytes for a later getRawData.
     */
    public synchronized void addRawData(byte[] data) {
        rawData.add(data);
    }

    /**
     * @return every queued byte, in the order it was added, and empties the queue
     */
    public synchronized byte[] getRawData() {
        int size = 0;
        for (byte[] data : rawData)
            size += data.length;
        byte[] all = new byte[size];
        int offset = 0;
        for (byte[] data : rawData) {
            System.arraycopy(data, 0, all, offset, data.length);
            offset += data.length;
        }
        rawData.clear();
        return all;
    }

    /**
     * Drops every byte not decoded yet, a partial frame among them.
     */
    public synchronized void resetCurrent() {
        current.clear();
    }
}
