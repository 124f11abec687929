/*
 * Message naming an integer id and a channel type byte, with a readiness flag that starts false.
 */
package de.zenvano.network.session.message;

import de.zenvano.network.core.codec.Message;

public class ClientRegisterChannelMessage extends Message {

    /**
     * Static constants for the type field, TCP being 0 and UDP being 1.
     */
    public static final transient byte TCP = 0, UDP = 1;
    public int id;
    public byte type;
    public boolean isReady = false;

    public ClientRegisterChannelMessage() {
        setDefaultMessage(false, true);
    }

    public ClientRegisterChannelMessage(int id) {
        setDefaultMessage(false, true);
        this.id = id;
    }

}
