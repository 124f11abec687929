/*
 * Encodes a boolean array as a 2-byte length followed by one byte per element (1 for true, 0 for
 * false), with a length of -1 standing for null; reading reverses that layout and cloning copies
 * the array.
 */
package de.zenvano.network.serializing;

import java.io.IOException;
import java.nio.ByteBuffer;

public class BooleanArraySerializer extends Serializer
{
    public boolean[] readObject(ByteBuffer data, Class c) throws IOException
    {
        int len = data.getShort();
        if (len == -1) return null;
        // Masks the signed short back to an unsigned length, e.g. 40000 was written as -25536 and
        // comes back as 40000; only 0xFFFF itself means null, which is why writing stops at
        // 0xFFFE.
        len &= 0xFFFF;
        
        boolean[] array = new boolean[len];
        for (int i = 0; i < len; i++)
        {
            array[i] = data.get() == 1;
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
        boolean[] array = (boolean[]) object;
        if (array.length > 0xFFFE) throw new UnsupportedOperationException("Array length too large for FieldSerializer: " + array.length);
        
        buffer.putShort((short) array.length);
        for (int i = 0; i < array.length; i++)
        {
            buffer.put(array[i] ? (byte) 1 : (byte) 0);
        }
    }
    
    public boolean[] clone(Object object)
    {
        if (object == null) return null;
        boolean[] array = (boolean[]) object;
        boolean[] clone = new boolean[array.length];
        System.arraycopy(array, 0, clone, 0, array.length);
        return clone;
    }
}
