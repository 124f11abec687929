/*
 * Converts a ChannelReconnectMessage to and from bytes. readObject must take the fields in the
 * order writeObject puts them, and the uuid goes through the serializer looked up for String.
 */
package de.zenvano.network.serializing;

import de.zenvano.network.message.ChannelReconnectMessage;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Layout: int id, then the uuid through the String serializer.
 */
public class ChannelReconnectSerializer extends Serializer
{
    @Override
    public ChannelReconnectMessage readObject(ByteBuffer data, Class c) throws IOException
    {
        ChannelReconnectMessage message = new ChannelReconnectMessage();
        message.id = data.getInt();
        message.uuid = getSerializer(String.class).readObject(data, String.class);
        return message;
    }
    
    @Override
    public void writeObject(ByteBuffer buffer, Object object) throws IOException
    {
        ChannelReconnectMessage message = (ChannelReconnectMessage) object;
        buffer.putInt(message.id);
        getSerializer(String.class).writeObject(buffer, message.uuid);
    }
    
    @Override
    public Object clone(Object object)
    {
        // Hands back the same message object, so a caller that changes the clone changes the
        // original too.
        return object;
    }
}
