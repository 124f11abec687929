/*
 * Reads and writes a ServerInfoMessage as an int id, then a one-byte port count, then a 13-byte
 * record for each port, then a length-prefixed UTF-8 uuid. For two ports and uuid "abc" that is
 * 4+1+26+1+3 = 35 bytes. clone hands back the same instance.
 */
package de.zenvano.network.core.codec.serializing;

import de.zenvano.network.core.Commons;
import de.zenvano.network.core.message.ServerInfoMessage;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class ServerInfoSerializer extends Serializer {

    @Override
    public ServerInfoMessage readObject(ByteBuf data, Class c) throws IOException {
        ServerInfoMessage message = new ServerInfoMessage();
        
        message.id = data.readInt();
        
        // The count is an unsigned byte, so 0..255 ports read back; writeObject refuses more.
        int len = data.readUnsignedByte();
        // A zero count yields an empty array, never null, so readers of ports can iterate without
        // a null check.
        if (len > 0) {
            message.ports = new ServerInfoMessage.Port[len];
            for (int i=0 ; i<len ; i++) {
                int port = data.readInt();
                int globalIndex = data.readInt();
                int typeIndex = data.readInt();
                if (data.readByte() == 1)
                    message.ports[i] = new ServerInfoMessage.Port(port, globalIndex, typeIndex, Commons.ChannelType.TCP);
                else
                    message.ports[i] = new ServerInfoMessage.Port(port, globalIndex, typeIndex, Commons.ChannelType.UDP);
            }
        } else {
            message.ports = new ServerInfoMessage.Port[0];
        }
        
        // This length is a signed byte, so both the -1 null marker and 0 give null; an empty uuid
        // written as length 0 comes back as null, not "".
        len = data.readByte();
        if (len > 0) {
            byte[] buffer = new byte[len];
            data.readBytes(buffer);
            message.uuid = new String(buffer, "UTF-8");
        } else {
            message.uuid = null;
        }
        return message;
    }

    @Override
    public void writeObject(ByteBuf buffer, Object object) throws IOException {
        ServerInfoMessage message = (ServerInfoMessage) object;
        buffer.writeInt(message.id);
        
        // The count is written as a single byte, so more than 255 ports is rejected before
        // anything is written for them.
        if (message.ports.length > 255) throw new UnsupportedOperationException("Too many ports for ServerInfoMessage: " + message.ports.length);
        buffer.writeByte(message.ports.length);
        for (ServerInfoMessage.Port port : message.ports) {
            buffer.writeInt(port.port);
            buffer.writeInt(port.globalIndex);
            buffer.writeInt(port.typeIndex);
            // Every non-TCP type, including null, is written as 0 and read back as UDP.
            if (port.type == Commons.ChannelType.TCP)
                buffer.writeByte(1);
            else
                buffer.writeByte(0);
        }
        
        if (message.uuid == null) {
            buffer.writeByte(-1);
        } else {
            byte[] bytes = message.uuid.getBytes("UTF-8");
            buffer.writeByte((byte)bytes.length);
            buffer.writeBytes(bytes);
        }
    }

    /**
     * No copy is made, so Serializer.getClone returns the original message and both references
     * share its ports array.
     */
    @Override
    public Object clone(Object object) {
        return object;
    }
    
}
