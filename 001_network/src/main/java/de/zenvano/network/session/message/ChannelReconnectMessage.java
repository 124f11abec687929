/*
 * Message carrying an integer id and a uuid string; both constructors call setDefaultMessage(true,
 * true), the no-argument one leaving fields unset.
 */
package de.zenvano.network.session.message;

import de.zenvano.network.core.codec.Message;

public class ChannelReconnectMessage extends Message {

    public int id;
    public String uuid;

    public ChannelReconnectMessage() {
        setDefaultMessage(true, true);
    }

    public ChannelReconnectMessage(int id, String uuid) {
        setDefaultMessage(true, true);
        this.id = id;
        this.uuid = uuid;
    }

}
