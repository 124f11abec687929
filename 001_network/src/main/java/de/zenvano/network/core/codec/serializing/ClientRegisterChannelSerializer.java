/*
 * Encodes a ClientRegisterChannelMessage as six bytes: the type byte, the four-byte id, and one
 * byte for isReady. readObject and writeObject must keep this same order.
 */
package de.zenvano.network.core.codec.serializing;

import de.zenvano.network.session.message.ClientRegisterChannelMessage;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

@SuppressWarnings("unchecked")
public class ClientRegisterChannelSerializer extends Serializer {	

	@Override
	public ClientRegisterChannelMessage readObject(ByteBuf data, Class c) throws IOException {		
		ClientRegisterChannelMessage message = new ClientRegisterChannelMessage();
		message.type = data.readByte();
		message.id = data.readInt();
		// Only the value 1 reads as ready.
		message.isReady = data.readByte()==1;		
		return message;
	}

	@Override
	public void writeObject(ByteBuf buffer, Object object) throws IOException {
		ClientRegisterChannelMessage message = (ClientRegisterChannelMessage) object;	
		buffer.writeByte(message.type);
		buffer.writeInt(message.id);
		buffer.writeByte(message.isReady ? 1 : 0);
	}

	@Override
	public Object clone(Object object) {
		return null;
	}
	
}
