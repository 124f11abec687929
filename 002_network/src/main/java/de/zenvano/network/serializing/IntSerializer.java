/*
 * Writes an Integer as four bytes in the buffer's byte order and reads it back; clone returns the
 * same object, as Integer is immutable.
 */
package de.zenvano.network.serializing;

import java.io.IOException;
import java.nio.ByteBuffer;

public class IntSerializer extends Serializer
{
    public Integer readObject(ByteBuffer data, Class c) throws IOException
    {
        return data.getInt();
    }
    
    public void writeObject(ByteBuffer buffer, Object object) throws IOException
    {
        buffer.putInt((Integer) object);
    }
    
    public Integer clone(Object object)
    {
        return (Integer) object;
    }
}
