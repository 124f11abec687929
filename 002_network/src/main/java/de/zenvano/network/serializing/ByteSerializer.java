/*
 * Writes a Byte as one raw byte and reads it back; clone returns the same object, as Byte is
 * immutable.
 */
package de.zenvano.network.serializing;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteSerializer extends Serializer
{
    public Byte readObject(ByteBuffer data, Class c) throws IOException
    {
        return data.get();
    }
    
    public void writeObject(ByteBuffer buffer, Object object) throws IOException
    {
        buffer.put((Byte) object);
    }
    
    public Byte clone(Object object)
    {
        return (Byte) object;
    }
}
