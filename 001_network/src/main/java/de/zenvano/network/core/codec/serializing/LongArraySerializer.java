/*
 * Writes a long array as a two-byte length followed by eight bytes per element, with -1 meaning
 * null. readObject rebuilds the array, and clone copies it.
 */
package de.zenvano.network.core.codec.serializing;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

@SuppressWarnings("unchecked")
public class LongArraySerializer extends Serializer {
	
	@Override
	public long[] readObject(ByteBuf data, Class c) throws IOException {
		int len = data.readShort();
		if (len==-1) return null;
		// Restores unsigned lengths: 40000, stored as -25536, reads back as 40000.
		len = len & 0x0000FFFF;
		long[] array = new long[len];
		for (int i=0; i<len; i++ ) array[i] = data.readLong();
		return array;
	}

	@Override
	public void writeObject(ByteBuf buffer, Object object) throws IOException {
		if (object == null){
			buffer.writeShort(-1);
		}else{
			long[] array = (long[]) object;
			// The cap keeps 65535 from being written as -1, which would read back as null.
			if (array.length > 65534) throw new UnsupportedOperationException("Array length too large for FieldSerializer: " + array.length);
			buffer.writeShort((short)array.length);
			for ( int i=0; i<array.length; i++ ) buffer.writeLong(array[i]);
		}
	}
	
	@Override
	public long[] clone(Object object) {
		if (object == null) return null;
		long[] array = (long[]) object;
		long[] clone = new long[array.length];
		System.arraycopy(array, 0, clone, 0, array.length);
		return clone;
	}	

}
