/*
 * Writes a Long as eight bytes and reads it back. clone returns the same immutable instance.
 */
package de.zenvano.network.core.codec.serializing;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

@SuppressWarnings("unchecked")
public class LongSerializer extends Serializer {

	@Override
	public Long readObject(ByteBuf data, Class c) throws IOException {
		return data.readLong();
	}

	@Override
	public void writeObject(ByteBuf buffer, Object object) throws IOException {
		buffer.writeLong((Long)object);
	}
	
	@Override
	public Long clone(Object object) {
		return (Long) object;
	}

}
