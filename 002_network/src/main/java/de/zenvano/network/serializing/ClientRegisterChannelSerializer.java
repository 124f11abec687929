/*
 * Converts a ClientRegisterChannelMessage to and from five bytes; readObject takes the fields in
 * exactly the order writeObject puts them.
 */
package de.zenvano.network.serializing;

import de.zenvano.network.message.ClientRegisterChannelMessage;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Layout: byte type, int id.
 */
public class ClientRegisterChannelSerializer extends Serializer
{
    @Override
    public ClientRegisterChannelMessage readObject(ByteBuffer data, Class c) throws IOException
    {
        ClientRegisterChannelMessage message = new ClientRegisterChannelMessage();
        message.type = data.get();
        message.id = data.getInt();
        return message;
    }
    
    @Override
    public void writeObject(ByteBuffer buffer, Object object) throws IOException
    {
        ClientRegisterChannelMessage message = (ClientRegisterChannelMessage) object;
        buffer.put(message.type);
        buffer.putInt(message.id);
    }
    
    @Override
    public Object clone(Object object)
    {
        // Returns the same message object rather than a copy, so changes to the clone reach the
        // original.
        return object;
    }
}
