/*
 * Encodes a ChannelReconnectMessage as a four-byte id followed by a length-prefixed UTF-8 uuid
 * string. A length byte of -1 marks a null uuid.
 */
package de.zenvano.network.core.codec.serializing;

import de.zenvano.network.session.message.ChannelReconnectMessage;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

@SuppressWarnings("unchecked")
public class ChannelReconnectSerializer extends Serializer {	

	@Override
	public ChannelReconnectMessage readObject(ByteBuf data, Class c) throws IOException {
		
		ChannelReconnectMessage message = new ChannelReconnectMessage();
		message.id = data.readInt();
		// The length byte is read signed: a negative value means null, and a non-negative one is
		// the byte count. For example, "abc" arrives as 3 followed by three bytes.
		int len = data.readByte();
		if (len>=0) {
			// Checked before allocation, so a bad length raises IOException instead of reading
			// past the data.
			if (len > data.readableBytes()) throw new IOException("UUID length exceeds readable bytes: " + len);
			byte[] buffer = new byte[len];
			data.readBytes(buffer);
			message.uuid = new String(buffer, "UTF-8");
		}else {
			message.uuid = null;
		}
		return message;

	}

	@Override
	public void writeObject(ByteBuf buffer, Object object) throws IOException {
		ChannelReconnectMessage message = (ChannelReconnectMessage) object;		
		buffer.writeInt(message.id);
		if (message.uuid == null) {
			buffer.writeByte(-1);
		}else {
			byte[] bytes = message.uuid.getBytes("UTF-8");
			// The prefix counts UTF-8 bytes, not characters.
			buffer.writeByte((byte) bytes.length);
			buffer.writeBytes(bytes);
		}		
	}

	@Override
	public Object clone(Object object) {
		return null;
	}
	
}
