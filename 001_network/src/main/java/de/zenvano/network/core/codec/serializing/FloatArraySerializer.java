/*
 * Writes a float array as a two-byte length followed by four bytes per element, with length -1
 * meaning null. readObject rebuilds the array, and clone copies it.
 */
package de.zenvano.network.core.codec.serializing;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

@SuppressWarnings("unchecked")
public class FloatArraySerializer extends Serializer {
	
	@Override
	public float[] readObject(ByteBuf data, Class c) throws IOException {
		int len = data.readShort();
		if (len==-1) return null;
		// Recovers lengths above 32767: the short -30000 becomes 35536 after the mask.
		len = len & 0x0000FFFF;
		float[] array = new float[len];
		for (int i=0; i<len; i++ ) array[i] = data.readFloat();
		return array;
	}

	@Override
	public void writeObject(ByteBuf buffer, Object object) throws IOException {
		if (object == null){
			buffer.writeShort(-1);
		}else{
			float[] array = (float[]) object;
			// Capped at 65534 since 65535 would look like the -1 null marker.
			if (array.length > 65534) throw new UnsupportedOperationException("Array length too large for FieldSerializer: " + array.length);
			buffer.writeShort((short)array.length);
			for ( int i=0; i<array.length; i++ ) buffer.writeFloat(array[i]);
		}
	}
	
	@Override
	public float[] clone(Object object) {
		if (object == null) return null;
		float[] array = (float[]) object;
		float[] clone = new float[array.length];
		System.arraycopy(array, 0, clone, 0, array.length);
		return clone;
	}	

}
