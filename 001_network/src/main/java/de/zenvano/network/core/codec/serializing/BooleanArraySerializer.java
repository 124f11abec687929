/*
 * Writes a boolean array as a two-byte length followed by one byte per element, with length -1
 * meaning null. readObject reverses this, and clone returns a fresh copy.
 */
package de.zenvano.network.core.codec.serializing;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

@SuppressWarnings("unchecked")
public class BooleanArraySerializer extends Serializer {
	
	@Override
	public boolean[] readObject(ByteBuf data, Class c) throws IOException {
		int len = data.readShort();
		if (len==-1) return null;
		// The mask recovers lengths above 32767 that the short read as negative: 40000 is stored
		// as -25536, and -25536 & 0xFFFF gives 40000 again.
		len = len & 0x0000FFFF;
		boolean[] array = new boolean[len];
		// Only a byte of 1 reads as true; writeBoolean emits 1 or 0.
		for (int i=0; i<len; i++ ) array[i] = data.readByte() == 1;
		return array;
	}

	@Override
	public void writeObject(ByteBuf buffer, Object object) throws IOException {
		if (object == null){
			buffer.writeShort(-1);
		}else{
			boolean[] array = (boolean[]) object;
			// 65535 would be written as the short -1 and read back as null, so 65534 is the
			// largest length that round-trips.
			if (array.length > 65534) throw new UnsupportedOperationException("Array length too large for FieldSerializer: " + array.length);
			buffer.writeShort((short)array.length);
			for ( int i=0; i<array.length; i++ ) buffer.writeBoolean(array[i]);
		}
	}
	
	@Override
	public boolean[] clone(Object object) {
		if (object == null) return null;
		boolean[] array = (boolean[]) object;
		boolean[] clone = new boolean[array.length];
		System.arraycopy(array, 0, clone, 0, array.length);
		return clone;
	}	

}
