/*
 * Writes a Double as eight bytes in the buffer's byte order and reads it back; clone returns the
 * same object, as Double is immutable.
 */
package de.zenvano.network.serializing;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DoubleSerializer extends Serializer
{
    public Double readObject(ByteBuffer data, Class c) throws IOException
    {
        return data.getDouble();
    }
    
    public void writeObject(ByteBuffer buffer, Object object) throws IOException
    {
        buffer.putDouble((Double) object);
    }
    
    public Double clone(Object object)
    {
        return (Double) object;
    }
}
