/*
 * Checks the Serializer and the MessageProtocol framing without any sockets. A message with every
 * supported field type has to survive encoding. Frames have to be reassembled whether they arrive
 * whole, cut in two, or two in one buffer. addBuffer returns the number of messages completed by
 * that call, not the queue size, and getMessage hands them out first in, first out, returning null
 * once the queue is empty. It also covers raw data buffering, dropping a partial frame, recovery
 * after an unknown class id, and the built-in protocol messages.
 */
package de.zenvano.network.base;

import de.zenvano.network.Network;
import de.zenvano.network.message.ChannelReconnectMessage;
import de.zenvano.network.message.ClientRegisterChannelMessage;
import de.zenvano.network.message.ClientRegisterCompletedMessage;
import de.zenvano.network.message.ClientRegisterMessage;
import de.zenvano.network.message.DisconnectMessage;
import de.zenvano.network.message.Message;
import de.zenvano.network.message.ServerInfoMessage;
import de.zenvano.network.message.ServerPingMessage;
import de.zenvano.network.serializing.Serializer;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Job 23 of part 002: the Serializer and the MessageProtocol framing. */
public class MessageProtocolTest
{
    /**
     * Covers each primitive type, an array of each, a boxed value and a non-ASCII string. The two
     * nulls check that null survives rather than turning into an empty value.
     */
    public static class AllTypesMessage extends Message
    {
        public byte b = -5;
        public boolean z = true;
        public short s = -300;
        public int i = 123456;
        public float f = 1.5f;
        public long l = -9876543210L;
        public double d = 2.25;
        public byte[] ba = {1, 2, 3};
        public boolean[] za = {true, false};
        public short[] sa = {7, -8};
        public int[] ia = {9, 10, 11};
        public float[] fa = {0.5f};
        public long[] la = {Long.MAX_VALUE};
        public double[] da = {-0.25};
        public Integer boxed = 42;
        public String text = "Grüße";
        public String nullText = null;
        public int[] nullArray = null;
    }
    
    static
    {
        Serializer.registerClass(AllTypesMessage.class);
    }
    
    /**
     * Casts first, so a decoded message of the wrong class fails here with a ClassCastException.
     */
    private static void assertFields(AllTypesMessage e, Message message)
    {
        AllTypesMessage a = (AllTypesMessage) message;
        assertEquals(e.b, a.b); assertEquals(e.z, a.z); assertEquals(e.s, a.s); assertEquals(e.i, a.i);
        assertEquals(e.f, a.f); assertEquals(e.l, a.l); assertEquals(e.d, a.d);
        assertArrayEquals(e.ba, a.ba); assertArrayEquals(e.za, a.za); assertArrayEquals(e.sa, a.sa);
        assertArrayEquals(e.ia, a.ia); assertArrayEquals(e.fa, a.fa); assertArrayEquals(e.la, a.la);
        assertArrayEquals(e.da, a.da); assertEquals(e.boxed, a.boxed); assertEquals(e.text, a.text);
        assertNull(a.nullText); assertNull(a.nullArray);
    }
    
    private static byte[] frame(Message message) throws Exception
    {
        ByteBuffer buffer = MessageProtocol.messageToBuffer(message, Network.sharedBuffer.get());
        // The frame is the whole backing array: its length prefix counts what follows.
        assertEquals(buffer.capacity() - 2, buffer.getShort(0));
        return buffer.array();
    }
    
    @Test
    public void framesAreCutWholeSplitAndTwoInOneRead() throws Exception
    {
        AllTypesMessage first = new AllTypesMessage();
        AllTypesMessage second = new AllTypesMessage();
        // Values that differ from the first message, an empty string and -1, prove each frame
        // decodes its own data.
        second.text = "";
        second.i = -1;
        byte[] a = frame(first);
        byte[] b = frame(second);
        MessageProtocol protocol = new MessageProtocol();
        
        assertEquals(1, protocol.addBuffer(ByteBuffer.wrap(a)));
        assertFields(first, protocol.getMessage());
        // One frame in gives one message out; after that the queue is empty.
        assertNull(protocol.getMessage());
        
        // A single byte is only half of the length prefix, so nothing completes until the rest
        // arrives.
        assertEquals(0, protocol.addBuffer(ByteBuffer.wrap(a, 0, 1)));
        assertEquals(1, protocol.addBuffer(ByteBuffer.wrap(a, 1, a.length - 1)));
        assertFields(first, protocol.getMessage());
        
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        // The split at 10 leaves the first frame unfinished; the second part completes it and also
        // holds the whole second frame, hence 2.
        assertEquals(0, protocol.addBuffer(ByteBuffer.wrap(both, 0, 10)));
        assertEquals(2, protocol.addBuffer(ByteBuffer.wrap(both, 10, both.length - 10)));
        assertFields(first, protocol.getMessage());
        assertFields(second, protocol.getMessage());
        assertNull(protocol.getMessage());
    }
    
    @Test
    public void rawDataIsHandedOutInOrderAndPartialFramesCanBeDropped() throws Exception
    {
        byte[] a = frame(new DisconnectMessage("one"));
        MessageProtocol protocol = new MessageProtocol();
        protocol.addRawData(Arrays.copyOf(a, 3));
        protocol.addRawData(Arrays.copyOfRange(a, 3, a.length));
        // getRawData returns the chunks joined in the order they were added, then empties the
        // store, as the next line shows.
        assertEquals(1, protocol.addBuffer(ByteBuffer.wrap(protocol.getRawData())));
        assertEquals(0, protocol.getRawData().length);
        assertEquals("one", ((DisconnectMessage) protocol.getMessage()).reason);
        
        protocol.addBuffer(ByteBuffer.wrap(a, 0, 4));
        // Drops the 4 bytes of unfinished frame, so the next whole frame decodes alone instead of
        // being appended to them.
        protocol.resetCurrent();
        assertEquals(1, protocol.addBuffer(ByteBuffer.wrap(a)));
        
        // An unknown class id is refused; the frames after it still decode.
        byte[] unknown = {0, 2, 0x12, 0x34};
        byte[] both = Arrays.copyOf(unknown, unknown.length + a.length);
        System.arraycopy(a, 0, both, unknown.length, a.length);
        // The bad frame throws, but the frame after it stays buffered.
        assertThrows(IllegalStateException.class, () -> protocol.addBuffer(ByteBuffer.wrap(both)));
        // An empty buffer is enough to decode the kept frame.
        assertEquals(1, protocol.addBuffer(ByteBuffer.allocate(0)));
    }
    
    @Test
    public void internalMessagesRoundTrip() throws Exception
    {
        MessageProtocol protocol = new MessageProtocol();
        ClientRegisterMessage register = new ClientRegisterMessage();
        register.version = "1.0";
        ServerPingMessage ping = new ServerPingMessage(1000L, (short) 40, (short) 60, (short) 100);
        // The constructor sets the server time and the three old ping values; the client time is
        // set separately, as a reply would.
        ping.clientSendTime = 1040L;
        Message[] sent = {register, new ClientRegisterChannelMessage((byte) 1, 7), new ClientRegisterCompletedMessage(7),
                new ChannelReconnectMessage(7, "uuid-7"), ping, new ServerInfoMessage(7, new int[] {2, 5001}, new int[0], "uuid-7"),
                new DisconnectMessage(null)};
        for (Message message : sent)
        {
            // Returns 1 each time even though earlier messages are still queued, showing that the
            // count is per call.
            assertEquals(1, protocol.addBuffer(ByteBuffer.wrap(frame(message))));
        }
        assertEquals("1.0", ((ClientRegisterMessage) protocol.getMessage()).version);
        ClientRegisterChannelMessage channel = (ClientRegisterChannelMessage) protocol.getMessage();
        assertEquals(1, channel.type);
        assertEquals(7, channel.id);
        assertEquals(7, ((ClientRegisterCompletedMessage) protocol.getMessage()).id);
        ChannelReconnectMessage reconnect = (ChannelReconnectMessage) protocol.getMessage();
        assertEquals(7, reconnect.id);
        assertEquals("uuid-7", reconnect.uuid);
        ServerPingMessage pong = (ServerPingMessage) protocol.getMessage();
        assertEquals(1000L, pong.serverSendTime);
        assertEquals(1040L, pong.clientSendTime);
        assertEquals(40, pong.oldServerClientPing);
        assertEquals(60, pong.oldClientServerPing);
        assertEquals(100, pong.oldPing);
        ServerInfoMessage info = (ServerInfoMessage) protocol.getMessage();
        assertArrayEquals(new int[] {2, 5001}, info.tcpPorts);
        assertEquals(0, info.udpPorts.length);
        DisconnectMessage disconnect = (DisconnectMessage) protocol.getMessage();
        assertNull(disconnect.reason);
        for (Message message : sent)
        {
            // Every built-in protocol message reports itself as a default message.
            assertTrue(message.isDefaultMessage(), message.getClass().getName());
        }
    }
}
