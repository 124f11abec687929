/*
 * Checks the wire format end to end through Netty's EmbeddedChannel. It covers TCP frames carrying
 * a message with every supported field type, and UDP datagrams whose header carries the client id
 * and channel. It also covers the serializers' length limits and bounds checks, message id rules
 * and cloning. AllTypesMessage is registered once in the static block and used by every test.
 */
package de.zenvano.network.core.codec;

import de.zenvano.network.core.codec.serializing.Serializer;
import de.zenvano.network.core.message.DisconnectMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.EncoderException;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class CodecTest {

	/**
	 * Holds every primitive, each primitive array, a String array with a null and non-ASCII text,
	 * a boxed Integer and null fields, so one round trip exercises each serializer.
	 */
	public static class AllTypesMessage extends Message {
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
		public String[] stra = {"a", null, "ü€"};
		public Integer boxed = 42;
		public String text = "Grüße";
		public String nullText = null;
		public int[] nullArray = null;
	}

	static {
		Serializer.registerClass(AllTypesMessage.class);
	}

	private static void assertFields(AllTypesMessage e, AllTypesMessage a) {
		assertEquals(e.b, a.b); assertEquals(e.z, a.z); assertEquals(e.s, a.s); assertEquals(e.i, a.i);
		assertEquals(e.f, a.f); assertEquals(e.l, a.l); assertEquals(e.d, a.d);
		assertArrayEquals(e.ba, a.ba); assertArrayEquals(e.za, a.za); assertArrayEquals(e.sa, a.sa);
		assertArrayEquals(e.ia, a.ia); assertArrayEquals(e.fa, a.fa); assertArrayEquals(e.la, a.la);
		assertArrayEquals(e.da, a.da); assertArrayEquals(e.stra, a.stra);
		assertEquals(e.boxed, a.boxed); assertEquals(e.text, a.text);
		assertNull(a.nullText); assertNull(a.nullArray);
	}

	/**
	 * Frames carry a 2-byte length. The decoder caps frames at 65535 bytes and strips the two
	 * length bytes before TcpProtocolDecoder runs. Outbound, Netty runs handlers from the tail, so
	 * TcpProtocolEncoder serializes first and LengthFieldPrepender then adds the prefix.
	 */
	private static EmbeddedChannel tcpPipeline() {
		// Joined as ServerTcpChannel and ClientTcpChannel join them.
		return new EmbeddedChannel(new LengthFieldBasedFrameDecoder(65535, 0, 2, 0, 2), new TcpProtocolDecoder(true),
				new LengthFieldPrepender(2), new TcpProtocolEncoder(true));
	}

	@Test
	public void tcpFramesCarryEveryTypeAndNulls() {
		EmbeddedChannel channel = tcpPipeline();
		AllTypesMessage sent = new AllTypesMessage();
		// A changed byte and an empty text make the round trip cover values other than the
		// defaults, including a zero-length string.
		sent.b = 99; sent.text = "";
		assertTrue(channel.writeOutbound(sent, new DisconnectMessage("bye"), new DisconnectMessage()));
		ByteBuf wire = Unpooled.buffer();
		// The prepender can emit the length and the body as separate buffers, so all outbound
		// buffers are joined into one stream before it is fed back.
		for (ByteBuf frame; (frame = channel.readOutbound()) != null; ) {
			wire.writeBytes(frame);
			frame.release();
		}
		// Two reads that split the first frame in its middle.
		channel.writeInbound(wire.readRetainedSlice(7));
		// The first 7 bytes were taken as a retained slice, so the pipeline releasing it leaves
		// wire valid for this second write of the rest.
		channel.writeInbound(wire);
		assertFields(sent, (AllTypesMessage) channel.readInbound());
		assertEquals("bye", ((DisconnectMessage) channel.readInbound()).reason);
		// A DisconnectMessage built without a reason arrives with a null reason and counts as a
		// default message.
		DisconnectMessage noReason = channel.readInbound();
		assertNull(noReason.reason);
		assertTrue(noReason.isDefaultMessage());
	}

	@Test
	public void udpDatagramHeaderCarriesClientAndChannel() throws Exception {
		InetSocketAddress sender = new InetSocketAddress("127.0.0.1", 4999);
		// Client id 17 and channel 3 go into the datagram header, and the first short is the
		// message id of the class.
		ByteBuf datagram = UdpProtocolEncoder.encode(17, (byte) 3, new AllTypesMessage());
		assertEquals(Serializer.getMessageId(AllTypesMessage.class), datagram.getShort(0));
		EmbeddedChannel channel = new EmbeddedChannel(new UdpProtocolDecoder(true));
		// The packet is addressed to 4998 from 4999, and the decoded UdpMessage keeps the packet
		// and with it the sender.
		channel.writeInbound(new DatagramPacket(datagram, new InetSocketAddress("127.0.0.1", 4998), sender));
		UdpMessage received = channel.readInbound();
		assertEquals(17, received.message.getClientID());
		assertEquals(3, received.message.getChannel());
		assertEquals(sender, received.datagramPacket.sender());
		assertFields(new AllTypesMessage(), (AllTypesMessage) received.message);
	}

	@Test
	public void codecRules() throws Exception {
		ByteBuf buf = Unpooled.buffer();
		// Arrays longer than 0xFFFE elements cannot be framed.
		assertThrows(UnsupportedOperationException.class, () -> Serializer.getSerializer(short[].class).writeObject(buf, new short[0xFFFF]));
		assertThrows(UnsupportedOperationException.class, () -> Serializer.getSerializer(byte[].class).writeObject(buf, new byte[0xFFFF]));
		// A length prefix bigger than the data is refused before allocating.
		buf.clear().writeShort(100).writeShort(1);
		assertThrows(IndexOutOfBoundsException.class, () -> Serializer.getSerializer(short[].class).readObject(buf, short[].class));
		// Three strings are declared and the first claims two chars while only one follows, so the
		// four bytes cannot hold the declared content.
		buf.clear().writeShort(3).writeShort(2).writeChar('x');
		assertThrows(IndexOutOfBoundsException.class, () -> Serializer.getSerializer(String[].class).readObject(buf, String[].class));
		// 50 chars need 100 bytes, and only 2 are present.
		buf.clear().writeShort(50).writeChar('x');
		assertThrows(IndexOutOfBoundsException.class, () -> Serializer.getSerializer(String.class).readObject(buf, String.class));
		// Unsigned lengths: 40000 elements read back as 40000.
		buf.clear();
		// 40000 exceeds Short.MAX_VALUE, so the prefix is negative as a signed short and only the
		// unsigned read restores the length.
		Serializer.getSerializer(short[].class).writeObject(buf, new short[40000]);
		assertEquals(40000, ((short[]) Serializer.getSerializer(short[].class).readObject(buf, short[].class)).length);
		// and a string of 40000 characters in an array as well.
		buf.clear();
		Serializer.getSerializer(String[].class).writeObject(buf, new String[] {"x".repeat(40000), null});
		String[] strings = (String[]) Serializer.getSerializer(String[].class).readObject(buf, String[].class);
		assertEquals(40000, strings[0].length());
		assertNull(strings[1]);
		// A frame with an unknown id yields no message.
		EmbeddedChannel channel = tcpPipeline();
		// The frame is a length of 2 followed by the unregistered id 0x1234. writeInbound
		// returning false means nothing reached the inbound queue.
		assertFalse(channel.writeInbound(Unpooled.buffer().writeShort(2).writeShort(0x1234)));
		assertThrows(IllegalStateException.class, () -> Serializer.getClass((short) 0x1234));
		// A message that cannot be encoded fails its write and sends no partial frame.
		AllTypesMessage tooLong = new AllTypesMessage();
		// 0xFFFF chars exceed the string limit of 0xFFFE, and the failed write surfaces as an
		// EncoderException.
		tooLong.text = "x".repeat(0xFFFF);
		assertThrows(EncoderException.class, () -> channel.writeOutbound(tooLong));
		assertNull(channel.readOutbound());
		// A class registers once; ids follow the registration order.
		assertThrows(IllegalStateException.class, () -> Serializer.registerClass(AllTypesMessage.class));
		// byte and boolean were registered one after the other, so their ids differ by one.
		assertEquals(0x3FFF, Serializer.getMessageId(byte.class));
		assertEquals(0x4000, Serializer.getMessageId(boolean.class));
	}

	@Test
	public void cloneCopiesArraysButSharesStringArrays() {
		AllTypesMessage original = new AllTypesMessage();
		// getClone returns a new object whose fields equal those of the source.
		AllTypesMessage clone = (AllTypesMessage) Serializer.getClone(original);
		assertNotSame(original, clone);
		assertFields(original, clone);
		// int arrays are copied, so changing the clone's array leaves the source object's first
		// element at 9.
		clone.ia[0] = -1;
		assertEquals(9, original.ia[0]);
		// String arrays are shared, so the change shows in the source object too.
		clone.stra[0] = "changed";
		assertEquals("changed", original.stra[0]);
	}
}
