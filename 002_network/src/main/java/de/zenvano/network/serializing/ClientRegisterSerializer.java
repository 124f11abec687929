/*
 * Converts a ClientRegisterMessage to and from the bytes of its version string, all handled by the
 * serializer looked up for String.
 */
package de.zenvano.network.serializing;

import de.zenvano.network.message.ClientRegisterMessage;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Layout: the version through the String serializer.
 */
public class ClientRegisterSerializer extends Serializer
{
    @Override
    public ClientRegisterMessage readObject(ByteBuffer data, Class c) throws IOException
    {
        ClientRegisterMessage message = new ClientRegisterMessage();
        message.version = getSerializer(String.class).readObject(data, String.class);
        return message;
    }
    
    @Override
    public void writeObject(ByteBuffer buffer, Object object) throws IOException
    {
        getSerializer(String.class).writeObject(buffer, ((ClientRegisterMessage) object).version);
    }
    
    @Override
    public Object clone(Object object)
    {
        // Returns the same message object, not a copy, so a change to the clone reaches the
        // original.
        return object;
    }
}
