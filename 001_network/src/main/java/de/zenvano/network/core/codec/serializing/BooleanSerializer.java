/*
 * Stores a Boolean as a single byte, 1 for true and 0 for false. Reading treats only 1 as true,
 * and clone returns the same immutable instance.
 */
package de.zenvano.network.core.codec.serializing;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

@SuppressWarnings("unchecked")
public class BooleanSerializer extends Serializer {

	@Override
	public Boolean readObject(ByteBuf data, Class c) throws IOException {
		return data.readByte() == 1;
	}

	@Override
	public void writeObject(ByteBuf buffer, Object object) throws IOException {
		buffer.writeByte((Boolean)object ? 1 : 0);
	}
	
	@Override
	public Boolean clone(Object object) {
		return (Boolean) object;
	}

}
