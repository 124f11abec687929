/*
 * Writes a byte array as its length prefix followed by each byte, and reads it back the same way;
 * clone returns a fresh copy, or null for null.
 */
package de.zenvano.network.serializing;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Same length prefix as BooleanArraySerializer: unsigned 16 bits, 0xFFFF for null.
 */
public class ByteArraySerializer extends Serializer
{
    public byte[] readObject(ByteBuffer data, Class c) throws IOException
    {
        int len = data.getShort();
        if (len == -1) return null;
        // The mask undoes sign extension: a length of 40000 is written as the short -25536 and
        // comes back as 40000.
        len &= 0xFFFF;
        
        byte[] array = new byte[len];
        for (int i = 0; i < len; i++)
        {
            array[i] = data.get();
        }
        return array;
    }
    
    public void writeObject(ByteBuffer buffer, Object object) throws IOException
    {
        if (object == null)
        {
            buffer.putShort((short) -1);
            return;
        }
        byte[] array = (byte[]) object;
        // 0xFFFF is kept for null, so the cap stops a longer array from reading back as null.
        if (array.length > 0xFFFE) throw new UnsupportedOperationException("Array length too large for FieldSerializer: " + array.length);
        
        buffer.putShort((short) array.length);
        for (int i = 0; i < array.length; i++)
        {
            buffer.put(array[i]);
        }
    }
    
    public byte[] clone(Object object)
    {
        if (object == null) return null;
        byte[] array = (byte[]) object;
        byte[] clone = new byte[array.length];
        System.arraycopy(array, 0, clone, 0, array.length);
        return clone;
    }
}
