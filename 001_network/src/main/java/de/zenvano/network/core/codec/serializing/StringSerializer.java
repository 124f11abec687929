/*
 * Writes a String as a 16-bit length prefix followed by one 16-bit char per UTF-16 code unit, with
 * -1 as the prefix for null. Lengths are unsigned on the wire, so 0 to 0xFFFE are usable. Reads
 * check the prefix against the remaining bytes before allocating.
 */
package de.zenvano.network.core.codec.serializing;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

@SuppressWarnings("unchecked")
public class StringSerializer extends Serializer {

	@Override
	public String readObject(ByteBuf data, Class c) throws IOException {
		// Same null marker and unsigned length as the array serializers; each character is one
		// 2-byte UTF-16 code unit, like the elements of StringArraySerializer.
		int len = data.readShort();
		if (len == -1) return null;
		// The mask makes the prefix unsigned. For example, 40000 is written as the short -25536
		// and reads back as 40000.
		len = len & 0xFFFF;
		// Example: a prefix of 50 needs 100 bytes, so a buffer holding one char fails here before
		// a 50-char array is built.
		if (len * 2L > data.readableBytes()) throw new IndexOutOfBoundsException("String length exceeds readable bytes: " + len);
		char[] characters = new char[len];
		for (int i=0 ; i<len ; i++) characters[i] = data.readChar();
		return new String(characters);
	}

	@Override
	public void writeObject(ByteBuf buffer, Object object) throws IOException {
		if (object == null){
			buffer.writeShort(-1);
		}else{
			String string = (String) object;
			// 0xFFFF is refused because its short form is -1, the null marker.
			if (string.length() > 0xFFFE) throw new UnsupportedOperationException("String length too large for FieldSerializer: " + string.length());
			buffer.writeShort((short)string.length());
			for (int i=0 ; i<string.length() ; i++) buffer.writeChar(string.charAt(i));
		}
	}
	
	@Override
	public String clone(Object object) {
		return (String) object;
	}

}
