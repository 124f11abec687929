/*
 * Abstract base for one transport leg of a client connection; it holds the owning connection and
 * two byte indexes, while subclasses supply sending of Message or ByteBuf and disconnecting.
 */
package de.zenvano.network.session.endpoints;

import de.zenvano.network.core.codec.Message;
import de.zenvano.network.server.session.ClientConnection;

import io.netty.buffer.ByteBuf;

public abstract class Endpoint {

    public final ClientConnection conn;
    public final byte globalIndex, typeIndex;

    public Endpoint(ClientConnection conn, int index, int typeIndex) {
        this.conn = conn;
        // The narrowing cast keeps only the low 8 bits, so an index of 200 is stored as -56.
        this.globalIndex = (byte)index;
        this.typeIndex = (byte) typeIndex;
    }

    public abstract void send(Message data) throws Exception;
    public abstract void send(ByteBuf buf) throws Exception;
    public abstract void disconnect();

}
