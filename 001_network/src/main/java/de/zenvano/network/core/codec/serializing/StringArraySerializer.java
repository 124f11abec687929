/*
 * Writes a String array as a 16-bit element count, with -1 meaning null, and then each element as
 * a 16-bit char count followed by UTF-16 chars. For example, {"hi", null} becomes 2, 2, 'h', 'i',
 * -1, which is 10 bytes. readObject restores null elements as null, and clone returns the same
 * array without copying it.
 */
package de.zenvano.network.core.codec.serializing;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class StringArraySerializer extends Serializer {

    @Override
    public String[] readObject(ByteBuf data, Class c) throws IOException {
        int len = data.readShort();
        if (len == -1)
            return null;
        len = len & 0xFFFF;
        // Each element takes at least its two-byte length, so a count larger than half the
        // readable bytes cannot be valid and is rejected before allocation.
        if (len * 2L > data.readableBytes())
            throw new IndexOutOfBoundsException("String array length exceeds readable bytes: " + len);
        String[] array = new String[len];
        for (int i=0 ; i<len ; i++) {
            // A length of -1 marks a null element, which stays null in the array. Other lengths
            // are unsigned, as in StringSerializer.
            int slen = data.readShort();
            if (slen != -1) {
                slen = slen & 0xFFFF;
                // Each char is two bytes, so this bounds the read for one element before its char
                // array is allocated.
                if (slen * 2L > data.readableBytes())
                    throw new IndexOutOfBoundsException("String length exceeds readable bytes: " + slen);
                char[] characters = new char[slen];
                for (int j=0 ; j<slen ; j++) {
                    characters[j] = data.readChar();
                }
                array[i] = new String(characters);
            }
        }
        return array;
    }

    @Override
    public void writeObject(ByteBuf buffer, Object object) throws IOException {
        if (object == null) {
            buffer.writeShort(-1);
            return;
        }
        String[] array = (String[])object;
        buffer.writeShort ((short)array.length);
        for (int i=0 ; i<array.length ; i++) {
            String string = array[i];
            if (string == null)
                buffer.writeShort((short)-1);
            else {
                // A length of 0xFFFF would read back as the -1 null marker, so strings are capped
                // at 0xFFFE chars.
                if (string.length() > 0xFFFE) throw new UnsupportedOperationException("String length too large for FieldSerializer: " + string.length());
                buffer.writeShort((short)string.length());
                for (int j=0 ; j<string.length() ; j++)
                        buffer.writeChar(string.charAt(j));
            }
        }
    }

    @Override
    public String[] clone(Object object) {
        if (object == null) {
            return null;
        }
        return (String[]) object;
    }
    
}
