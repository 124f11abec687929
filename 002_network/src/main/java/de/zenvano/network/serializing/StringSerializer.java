/*
 * Converts a String to and from its UTF-8 bytes behind a length prefix; clone returns the same
 * object, as String is immutable.
 */
package de.zenvano.network.serializing;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 bytes behind an unsigned 16-bit byte count; 0xFFFF (read as -1) marks null.
 */
public class StringSerializer extends Serializer
{
    public String readObject(ByteBuffer data, Class c) throws IOException
    {
        int len = data.getShort();
        if (len == -1) return null;
        len &= 0xFFFF;
        // Checked before allocating, so a prefix larger than the data left gives an IOException;
        // for example, a prefix of 10 with 4 bytes left fails here.
        if (len > data.remaining()) throw new IOException("String length exceeds remaining bytes: " + len);
        
        byte[] bytes = new byte[len];
        data.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
    
    public void writeObject(ByteBuffer buffer, Object object) throws IOException
    {
        if (object == null)
        {
            buffer.putShort((short) -1);
            return;
        }
        byte[] bytes = ((String) object).getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not chars: 40000 two-byte characters make 80000 bytes and
        // are refused.
        if (bytes.length > 0xFFFE) throw new UnsupportedOperationException("String too large for FieldSerializer: " + bytes.length);
        
        buffer.putShort((short) bytes.length);
        buffer.put(bytes);
    }
    
    public String clone(Object object)
    {
        return (String) object;
    }
}
