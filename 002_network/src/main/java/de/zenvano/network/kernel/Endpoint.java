package de.zenvano.network.kernel;

import de.zenvano.network.base.HostedConnection;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Endpoint {

    private AtomicBoolean isReady = new AtomicBoolean(false);

    private HostedConnection connection = null;


    public void setReady(boolean ready) {

        isReady.set(ready);

    }


    public boolean isReady() {

        return isReady.get();
    }


    public void setHostedConnection(HostedConnection connection) {

        this.connection = connection;
    }


    public HostedConnection getHostedConnection() {

        return connection;
    }


    abstract public int getId();


    /**
     * Gets the Kernel that this handle is associated with.<br>
     *
     * @return The Kernel that this handle is associated with.
     */
    abstract public Kernel getKernel();


    /**
     * Test if channel is connected.<br>
     *
     * @return true or false depending if the channel is connected.
     */
    abstract public boolean isConnected();


    /**
     * Call if you want to stop all future network activity for this an the associated channel.<br>
     */
    abstract public void terminate();


    abstract public void closeEndpoint();

    abstract public void close(boolean disconnect);


    abstract public void send(ByteBuffer data);


    abstract public void send(ByteBuffer data, boolean immediate);


    abstract public SocketAddress getAddress();
}
