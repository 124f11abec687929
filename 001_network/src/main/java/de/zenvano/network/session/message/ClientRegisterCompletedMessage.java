/*
 * Message carrying only an integer id; both constructors pass true, true to setDefaultMessage,
 * unlike the register messages, which pass false first.
 */
package de.zenvano.network.session.message;

import de.zenvano.network.core.codec.Message;

public class ClientRegisterCompletedMessage extends Message {

    public int id;

    public ClientRegisterCompletedMessage() {
        setDefaultMessage(true, true);
    }

    public ClientRegisterCompletedMessage(int id) {
        setDefaultMessage(true,true);
        this.id = id;
    }
}
