/*
 * Reads and writes a Short as two bytes; clone returns the same immutable boxed value, and writing
 * null fails on unboxing.
 */
package de.zenvano.network.core.codec.serializing;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public class ShortSerializer extends Serializer {

    @Override
    public Short readObject(ByteBuf data, Class c) throws IOException {
        return data.readShort();
    }

    @Override
    public void writeObject(ByteBuf buffer, Object object) throws IOException {
        buffer.writeShort((Short)object);
    }

    @Override
    public Short clone(Object object) {
        return (Short)object;
    }
    
}
