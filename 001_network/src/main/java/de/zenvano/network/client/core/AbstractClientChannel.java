/*
 * Base for one client connection to a server port over TCP or UDP, with the slot index the client
 * routes messages by; subclasses open it in init, send with sendMessage, close it in stop and free
 * its threads in terminate.
 */
package de.zenvano.network.client.core;

import de.zenvano.network.core.Commons;
import de.zenvano.network.core.codec.Message;

public abstract class AbstractClientChannel {

    private final Commons.ChannelType channelType;
    private byte index = 0;
    protected int port;

    public AbstractClientChannel(Commons.ChannelType type, int port) {
        this.channelType = type;
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public Commons.ChannelType getChannelType() {
        return channelType;
    }

    /**
     * The int is narrowed to a byte, so values above 127 wrap: setIndex(200) stores -56.
     */
    public void setIndex(int index) {
        this.index = (byte) index;
    }

    public byte getIndex() {
        return index;
    }

    public abstract boolean init();

    public abstract void stop();

    public abstract void sendMessage(Message msg);

    public abstract void terminate();
}
