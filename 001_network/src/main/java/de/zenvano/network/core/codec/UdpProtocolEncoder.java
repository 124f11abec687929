/*
 * Builds the datagram payload for one message. It writes a header of message id, client id and
 * channel, then the serializer's body, in the order UdpProtocolDecoder reads them.
 */
package de.zenvano.network.core.codec;

import de.zenvano.network.core.codec.serializing.Serializer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class UdpProtocolEncoder {
	
	public final boolean servermode;
	
	public UdpProtocolEncoder(boolean servermode) {
		this.servermode = servermode;
	}

	public static ByteBuf encode(int clientID, byte channel, Message msg) throws Exception {
		// A new heap buffer that grows as needed; it is handed to the caller, which holds it from
		// then on.
		ByteBuf buf = Unpooled.buffer();
		Class c = msg.getClass();
		Serializer serializer = Serializer.getSerializer(c);
		short id = Serializer.getMessageId(c);
		buf.writeShort(id);
		buf.writeInt(clientID);
		buf.writeByte(channel);
		serializer.writeObject(buf, msg);
		return buf;
	}

}
