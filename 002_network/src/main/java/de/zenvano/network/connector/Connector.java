/*
 * Abstract transport that a ConnectorAdapter drives: start opens it, read and write move raw
 * bytes, and the adapter passed to setAdapter receives close and timeout callbacks.
 */
package de.zenvano.network.connector;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public abstract class Connector {

    protected ConnectorAdapter adapter;

    public void setAdapter(ConnectorAdapter adapter) {
        this.adapter = adapter;
    }

    public abstract boolean start(InetAddress address, int port);

    public abstract boolean isConnected();

    public abstract void close();

    public abstract boolean available();

    public abstract int read(byte[] store);

    public abstract void write(ByteBuffer data);

    public abstract int getPort();
}
