/*
 * Encodes a ClientRegisterCompletedMessage as its four-byte id alone, reading it into a fresh
 * message.
 */
package de.zenvano.network.core.codec.serializing;

import de.zenvano.network.session.message.ClientRegisterCompletedMessage;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

@SuppressWarnings("unchecked")
public class ClientRegisterCompletedSerializer extends Serializer {	

	@Override
	public ClientRegisterCompletedMessage readObject(ByteBuf data, Class c) throws IOException {		
		ClientRegisterCompletedMessage message = new ClientRegisterCompletedMessage();
		message.id = data.readInt();
		return message;
	}

	@Override
	public void writeObject(ByteBuf buffer, Object object) throws IOException {
		ClientRegisterCompletedMessage message = (ClientRegisterCompletedMessage) object;	
		buffer.writeInt(message.id);
	}

	@Override
	public Object clone(Object object) {
		// Returns the same instance, so a "clone" shares all state with the original.
		return object;
	}
	
}
