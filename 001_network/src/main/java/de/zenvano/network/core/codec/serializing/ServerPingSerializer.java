/*
 * Encodes a ServerPingMessage as a fixed 22 bytes: two longs (server then client send time)
 * followed by three shorts. readObject and writeObject use the same field order, and clone returns
 * the same instance.
 */
package de.zenvano.network.core.codec.serializing;

import de.zenvano.network.core.message.ServerPingMessage;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class ServerPingSerializer extends Serializer {
    
    @Override
    public ServerPingMessage readObject(ByteBuf data, Class c) throws IOException {
        ServerPingMessage message = new ServerPingMessage();
        // Field order here must match writeObject exactly, because the layout has no tags or
        // lengths.
        message.serverSendTime = data.readLong();
        message.clientSendTime = data.readLong();
        message.oldServerClientPing = data.readShort();
        message.oldClientServerPing = data.readShort();
        message.oldPing = data.readShort();
        return message;
    }

    @Override
    public void writeObject(ByteBuf buffer, Object object) throws IOException {
        ServerPingMessage message = (ServerPingMessage) object;
        buffer.writeLong(message.serverSendTime);
        buffer.writeLong(message.clientSendTime);
        buffer.writeShort(message.oldServerClientPing);
        buffer.writeShort(message.oldClientServerPing);
        buffer.writeShort(message.oldPing);
    }

    @Override
    public Object clone(Object object) {
        return object;
    }
    
}
