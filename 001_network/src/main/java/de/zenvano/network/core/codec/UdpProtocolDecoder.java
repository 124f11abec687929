/*
 * Decodes each inbound datagram into a UdpMessage. A seven-byte header gives the message id,
 * client id and channel, and the id selects the serializer for the body. The header values are
 * then stamped onto the decoded message. The byte layout mirrors UdpProtocolEncoder.encode.
 */
package de.zenvano.network.core.codec;

import de.zenvano.network.core.codec.serializing.Serializer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

public class UdpProtocolDecoder extends MessageToMessageDecoder<DatagramPacket> {
	
	public final boolean servermode;
	
	public UdpProtocolDecoder(boolean servermode) {
		this.servermode = servermode;
	}

	@Override
	protected void decode(ChannelHandlerContext ctx, DatagramPacket msg, List out) throws Exception {
		
		ByteBuf buffer = msg.content();
		
		if (!buffer.isReadable()) return;

		// Header order is short id, int client id, byte channel: 2 + 4 + 1 = 7 bytes, with the
		// body starting right after.
		short id = buffer.readShort();		
		int clientID = buffer.readInt();
		byte channel = buffer.readByte();
		
		Class c = Serializer.getClass(id);
		Serializer serializer = Serializer.getSerializer(c);
		// The cast requires every class reached through this decoder to extend Message.
		Message message = (Message) serializer.readObject(buffer, c);
		
		message.setClientID(clientID);
		message.setChannel(channel);

		out.add(new UdpMessage(message, msg));
	
	}
	
}
