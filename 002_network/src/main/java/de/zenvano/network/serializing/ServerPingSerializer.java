/*
 * Converts a ServerPingMessage to and from a fixed layout; readObject must take the five fields in
 * the order writeObject puts them, or each value shifts into the wrong field.
 */
package de.zenvano.network.serializing;

import de.zenvano.network.message.ServerPingMessage;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A fixed 22 bytes: two longs, then three shorts.
 */
public class ServerPingSerializer extends Serializer
{
    @Override
    public ServerPingMessage readObject(ByteBuffer data, Class c) throws IOException
    {
        ServerPingMessage message = new ServerPingMessage();
        message.serverSendTime = data.getLong();
        // Starts at byte 8; a message built by the four-argument constructor writes 0 here until
        // clientSendTime is set.
        message.clientSendTime = data.getLong();
        message.oldServerClientPing = data.getShort();
        message.oldClientServerPing = data.getShort();
        message.oldPing = data.getShort();
        return message;
    }
    
    @Override
    public void writeObject(ByteBuffer buffer, Object object) throws IOException
    {
        ServerPingMessage message = (ServerPingMessage) object;
        buffer.putLong(message.serverSendTime);
        buffer.putLong(message.clientSendTime);
        buffer.putShort(message.oldServerClientPing);
        buffer.putShort(message.oldClientServerPing);
        buffer.putShort(message.oldPing);
    }
    
    @Override
    public Object clone(Object object)
    {
        // Returns the same message object, not a copy.
        return object;
    }
}
