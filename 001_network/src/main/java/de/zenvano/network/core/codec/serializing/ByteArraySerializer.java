/*
 * Writes a byte array as a two-byte length and then its raw bytes, with length -1 standing for
 * null. readObject fills a new array in one bulk read, and clone copies it.
 */
package de.zenvano.network.core.codec.serializing;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

@SuppressWarnings("unchecked")
public class ByteArraySerializer extends Serializer {

	@Override
	public byte[] readObject(ByteBuf data, Class c) throws IOException {
		int len = data.readShort();
		if (len==-1) return null;
		// Masking turns a negative short back into an unsigned length: 50000 arrives as -15536 and
		// comes out as 50000.
		len = len & 0x0000FFFF;
		byte[] array = new byte[len];
		// Throws if fewer than len bytes remain readable.
		data.readBytes(array);
		return array;
	}

	@Override
	public void writeObject(ByteBuf buffer, Object object) throws IOException {
		if (object == null){
			buffer.writeShort(-1);
		}else{
			byte[] array = (byte[]) object;
			// A length of 65535 would collide with the -1 null marker, hence the cap at 65534.
			if (array.length > 65534) throw new UnsupportedOperationException("Array length too large for FieldSerializer: " + array.length);
			buffer.writeShort((short)array.length);
			buffer.writeBytes(array);
		}
	}
	
	@Override
	public byte[] clone(Object object) {
		if (object == null) return null;
		byte[] array = (byte[]) object;
		byte[] clone = new byte[array.length];
		System.arraycopy(array, 0, clone, 0, array.length);
		return clone;
	}

}
