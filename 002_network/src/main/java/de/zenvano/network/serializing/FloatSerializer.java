/*
 * Writes a Float as four bytes in the buffer's byte order and reads it back; clone returns the
 * same object, as Float is immutable.
 */
package de.zenvano.network.serializing;

import java.io.IOException;
import java.nio.ByteBuffer;

public class FloatSerializer extends Serializer
{
    public Float readObject(ByteBuffer data, Class c) throws IOException
    {
        return data.getFloat();
    }
    
    public void writeObject(ByteBuffer buffer, Object object) throws IOException
    {
        buffer.putFloat((Float) object);
    }
    
    public Float clone(Object object)
    {
        return (Float) object;
    }
}
