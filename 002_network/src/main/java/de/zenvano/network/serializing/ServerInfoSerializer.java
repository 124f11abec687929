/*
 * Encodes ServerInfoMessage in a fixed layout instead of by reflection: the int id, then the TCP
 * and UDP port lists, each as a one-byte count followed by 4-byte ints, then the uuid as a
 * one-byte length followed by its UTF-8 bytes. A count or length of -1 marks a null field, and
 * readObject reads the fields back in exactly the order writeObject wrote them.
 */
package de.zenvano.network.serializing;

import de.zenvano.network.message.ServerInfoMessage;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ServerInfoSerializer extends Serializer
{
    @Override
    public ServerInfoMessage readObject(ByteBuffer data, Class c) throws IOException
    {
        // The no-arg constructor marks the result as an internal message.
        ServerInfoMessage message = new ServerInfoMessage();
        
        message.id = data.getInt();
        
        // get returns a signed byte, so the -1 written for null comes back negative and selects
        // the null branch.
        int len = data.get();
        if (len >= 0)
        {
            message.tcpPorts = new int[len];
            for (int i = 0; i < len; i++)
            {
                message.tcpPorts[i] = data.getInt();
            }
        }
        else message.tcpPorts = null;
        
        len = data.get();
        if (len >= 0)
        {
            message.udpPorts = new int[len];
            for (int i = 0; i < len; i++)
            {
                message.udpPorts[i] = data.getInt();
            }
        }
        else message.udpPorts = null;
        
        len = data.get();
        if (len >= 0)
        {
            byte[] buffer = new byte[len];
            data.get(buffer);
            message.uuid = new String(buffer, "UTF-8");
        }
        else message.uuid = null;
        
        return message;
    }
    
    @Override
    public void writeObject(ByteBuffer buffer, Object object) throws IOException
    {
        ServerInfoMessage message = (ServerInfoMessage) object;
        // Example: id 7, tcpPorts {25565}, udpPorts null and uuid "ab" give 4 + 1 + 4 + 1 + 1 + 2
        // = 13 bytes.
        buffer.putInt(message.id);
        if (message.tcpPorts != null)
        {
            buffer.put((byte) message.tcpPorts.length);
            for (int i = 0; i < message.tcpPorts.length; i++)
            {
                buffer.putInt(message.tcpPorts[i]);
            }
        }
        else
        {
            buffer.put((byte) -1);
        }
        
        if (message.udpPorts != null)
        {
            buffer.put((byte) message.udpPorts.length);
            for (int i = 0; i < message.udpPorts.length; i++)
            {
                buffer.putInt(message.udpPorts[i]);
            }
        }
        else buffer.put((byte) -1);
        
        if (message.uuid == null) buffer.put((byte) -1);
        else
        {
            byte[] bytes = message.uuid.getBytes("UTF-8");
            buffer.put((byte) bytes.length);
            buffer.put(bytes);
        }
    }
    
    @Override
    public Object clone(Object object)
    {
        return null;
    }
}
