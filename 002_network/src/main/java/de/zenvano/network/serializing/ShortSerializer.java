/*
 * Writes a Short as two bytes in the buffer's byte order and reads it back; clone returns the same
 * object, as Short is immutable.
 */
package de.zenvano.network.serializing;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ShortSerializer extends Serializer
{
    public Short readObject(ByteBuffer data, Class c) throws IOException
    {
        return data.getShort();
    }
    
    public void writeObject(ByteBuffer buffer, Object object) throws IOException
    {
        buffer.putShort((Short) object);
    }
    
    public Short clone(Object object)
    {
        return (Short) object;
    }
}
