/*
 * Writes a Float as four bytes and reads it back. clone returns the same immutable instance.
 */
package de.zenvano.network.core.codec.serializing;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

@SuppressWarnings("unchecked")
public class FloatSerializer extends Serializer {

	@Override
	public Float readObject(ByteBuf data, Class c) throws IOException {
		return data.readFloat();
	}

	@Override
	public void writeObject(ByteBuf buffer, Object object) throws IOException {
		buffer.writeFloat((Float)object);	
	}
	
	@Override
	public Float clone(Object object) {
		return (Float) object;
	}
	
}
