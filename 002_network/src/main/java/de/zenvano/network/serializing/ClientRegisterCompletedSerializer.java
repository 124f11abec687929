/*
 * Converts a ClientRegisterCompletedMessage to and from a single four-byte int in the buffer's
 * byte order.
 */
package de.zenvano.network.serializing;

import de.zenvano.network.message.ClientRegisterCompletedMessage;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Layout: int id.
 */
public class ClientRegisterCompletedSerializer extends Serializer
{
    @Override
    public ClientRegisterCompletedMessage readObject(ByteBuffer data, Class c) throws IOException
    {
        // Builds the message through its id constructor in one step.
        return new ClientRegisterCompletedMessage(data.getInt());
    }
    
    @Override
    public void writeObject(ByteBuffer buffer, Object object) throws IOException
    {
        buffer.putInt(((ClientRegisterCompletedMessage) object).id);
    }
    
    @Override
    public Object clone(Object object)
    {
        // Returns the same message object, not a copy.
        return object;
    }
}
