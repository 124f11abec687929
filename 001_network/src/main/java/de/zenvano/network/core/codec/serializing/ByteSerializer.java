/*
 * Reads and writes a single byte. clone hands back the same Byte instance, which is immutable.
 */
package de.zenvano.network.core.codec.serializing;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

@SuppressWarnings("unchecked")
public class ByteSerializer extends Serializer {

	@Override
	public Byte readObject(ByteBuf data, Class c) throws IOException {
		return data.readByte();
	}

	@Override
	public void writeObject(ByteBuf buffer, Object object) throws IOException {
		buffer.writeByte((Byte)object);
	}

	@Override
	public Byte clone(Object object) {
		return (Byte) object;
	}
	
}
