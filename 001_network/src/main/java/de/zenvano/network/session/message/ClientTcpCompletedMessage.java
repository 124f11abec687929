/*
 * Message carrying an integer id, built exactly like ClientRegisterCompletedMessage with the same
 * setDefaultMessage(true, true) call.
 */
package de.zenvano.network.session.message;

import de.zenvano.network.core.codec.Message;

public class ClientTcpCompletedMessage extends Message {

    public int id;
    public ClientTcpCompletedMessage() {
        setDefaultMessage(true, true);
    }

    public ClientTcpCompletedMessage(int id) {
        setDefaultMessage(true, true);
        this.id = id;
    }
}
