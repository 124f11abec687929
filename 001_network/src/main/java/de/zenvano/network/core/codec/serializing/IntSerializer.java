/*
 * Writes an Integer as four bytes and reads it back. clone returns the same immutable instance.
 */
package de.zenvano.network.core.codec.serializing;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

@SuppressWarnings("unchecked")
public class IntSerializer extends Serializer {

	@Override
	public Integer readObject(ByteBuf data, Class c) throws IOException {
		return data.readInt();
	}

	@Override
	public void writeObject(ByteBuf buffer, Object object) throws IOException {
		buffer.writeInt((Integer)object);
	}
	
	@Override
	public Integer clone(Object object) {
		return (Integer) object;
	}

}
