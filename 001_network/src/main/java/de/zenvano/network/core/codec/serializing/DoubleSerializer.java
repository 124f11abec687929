/*
 * Writes a Double as eight bytes and reads it back. clone returns the same immutable instance.
 */
package de.zenvano.network.core.codec.serializing;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

@SuppressWarnings("unchecked")
public class DoubleSerializer extends Serializer {

	@Override
	public Double readObject(ByteBuf data, Class c) throws IOException {
		return data.readDouble();
	}

	@Override
	public void writeObject(ByteBuf buffer, Object object) throws IOException {
		buffer.writeDouble((Double)object);
	}
	
	@Override
	public Double clone(Object object) {
		return (Double) object;
	}

}
