/*
 * Encodes a Boolean as one byte, 1 for true and 0 for false; on reading, any byte other than 1
 * gives false.
 */
package de.zenvano.network.serializing;

import java.io.IOException;
import java.nio.ByteBuffer;

public class BooleanSerializer extends Serializer
{
    public Boolean readObject(ByteBuffer data, Class c) throws IOException
    {
        return data.get() == 1;
    }
    
    public void writeObject(ByteBuffer buffer, Object object) throws IOException
    {
        buffer.put((Boolean) object ? (byte) 1 : (byte) 0);
    }
    
    public Boolean clone(Object object)
    {
        return (Boolean) object;
    }
}
