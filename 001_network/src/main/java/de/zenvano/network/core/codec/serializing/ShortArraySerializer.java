/*
 * Writes a short array as a 16-bit length followed by its elements, with -1 marking null, and
 * reads it back. clone makes a fresh copy.
 */
package de.zenvano.network.core.codec.serializing;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class ShortArraySerializer extends Serializer {

    @Override
    public short[] readObject(ByteBuf data, Class c) throws IOException {
        int len = data.readShort();
        if (len == -1)
           return null;
        // Masking makes the length unsigned. For example, 40000 is written as (short) -25536 and
        // read back as -25536 & 0xFFFF = 40000; only 0xFFFF is reserved for null.
        len = len & 0xFFFF;
        // Each element needs two bytes, so a length the buffer cannot hold is rejected before the
        // array is allocated.
        if (len * 2L > data.readableBytes())
            throw new IndexOutOfBoundsException("Short array length exceeds readable bytes: " + len);
        short[] array = new short[len];
        for (int i=0 ; i<len ; i++)
            array[i] = data.readShort();
        return array;
    }

    @Override
    public void writeObject(ByteBuf buffer, Object object) throws IOException {
        if (object == null) {
            buffer.writeShort(-1);
            return;
        }
        short[] array = (short[])object;
        // 0xFFFF would read back as the -1 null marker, so 0xFFFE (65534) is the largest length
        // allowed.
        if (array.length > 0xFFFE)
            throw new UnsupportedOperationException("Array length too large for FieldSerializer: "+array.length);
        buffer.writeShort((short) array.length);
        for (int i=0;i<array.length;i++)
            buffer.writeShort(array[i]);
    }

    @Override
    public short[] clone(Object object) {
        if (object == null) {
            return null;
        }
        short[] array = (short[]) object;
        short[] clone = new short[array.length];
        System.arraycopy(array, 0, clone, 0, array.length);
        return clone;
    }
    
}
