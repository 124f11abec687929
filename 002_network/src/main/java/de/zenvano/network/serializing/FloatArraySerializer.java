/*
 * Writes a float array as its length prefix and then four bytes per element, and reads it back the
 * same way; clone returns a fresh copy, or null for null.
 */
package de.zenvano.network.serializing;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Same length prefix as BooleanArraySerializer: unsigned 16 bits, 0xFFFF for null.
 */
public class FloatArraySerializer extends Serializer
{
    public float[] readObject(ByteBuffer data, Class c) throws IOException
    {
        int len = data.getShort();
        if (len == -1) return null;
        // The mask undoes sign extension: 40000 elements are written as the short -25536 and read
        // back as 40000.
        len &= 0xFFFF;
        
        float[] array = new float[len];
        for (int i = 0; i < len; i++)
        {
            array[i] = data.getFloat();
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
        float[] array = (float[]) object;
        // 0xFFFF is kept for null, so the cap stops a longer array from reading back as null.
        if (array.length > 0xFFFE) throw new UnsupportedOperationException("Array length too large for FieldSerializer: " + array.length);
        
        buffer.putShort((short) array.length);
        for (int i = 0; i < array.length; i++)
        {
            buffer.putFloat(array[i]);
        }
    }
    
    public float[] clone(Object object)
    {
        if (object == null) return null;
        float[] array = (float[]) object;
        float[] clone = new float[array.length];
        System.arraycopy(array, 0, clone, 0, array.length);
        return clone;
    }
}
