/*
 * Encodes a ClientRegisterMessage as a length byte, the UTF-8 version string, then the four-byte
 * networkVersion. For version "1.2" that is 1 + 3 + 4 = 8 bytes.
 */
package de.zenvano.network.core.codec.serializing;

import de.zenvano.network.session.message.ClientRegisterMessage;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

@SuppressWarnings("unchecked")
public class ClientRegisterSerializer extends Serializer {	

	@Override
	public ClientRegisterMessage readObject(ByteBuf data, Class c) throws IOException {		
		ClientRegisterMessage message = new ClientRegisterMessage();
		// Masked to 0..255, so this length byte is unsigned, unlike the one in
		// ChannelReconnectSerializer.
		int len = data.readByte() & 0xFF;
		// Checked before allocation, so a length beyond the readable bytes fails with IOException.
		if (len > data.readableBytes()) throw new IOException("Version length exceeds readable bytes: " + len);
		byte[] buffer = new byte[len];
		data.readBytes(buffer);
		message.version = new String(buffer, "UTF-8");
		message.networkVersion = data.readInt();	
		return message;
	}

	@Override
	public void writeObject(ByteBuf buffer, Object object) throws IOException {
		ClientRegisterMessage message = (ClientRegisterMessage) object;	
		byte[] v = message.version.getBytes("UTF-8");
		buffer.writeByte((byte) v.length);
		buffer.writeBytes(v);
		buffer.writeInt(message.networkVersion);
	}

	@Override
	public Object clone(Object object) {
		// Returns the same instance rather than a copy.
		return object;
	}
	
}
