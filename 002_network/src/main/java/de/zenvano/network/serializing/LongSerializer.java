/*
 * Writes a Long as eight bytes in the buffer's byte order and reads it back; clone returns the
 * same object, as Long is immutable.
 */
package de.zenvano.network.serializing;

import java.io.IOException;
import java.nio.ByteBuffer;

public class LongSerializer extends Serializer
{
    public Long readObject(ByteBuffer data, Class c) throws IOException
    {
        return data.getLong();
    }
    
    public void writeObject(ByteBuffer buffer, Object object) throws IOException
    {
        buffer.putLong((Long) object);
    }
    
    public Long clone(Object object)
    {
        return (Long) object;
    }
}
