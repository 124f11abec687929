/*
 * Message carrying a version string and an integer network version; its setDefaultMessage(false,
 * true) call matches ClientRegisterChannelMessage rather than the completed messages.
 */
package de.zenvano.network.session.message;

import de.zenvano.network.core.codec.Message;

public class ClientRegisterMessage extends Message {

    public String version;
    public int networkVersion;

    public ClientRegisterMessage() {
        setDefaultMessage(false, true);
    }

    public ClientRegisterMessage(String version, int networkVersion) {
        setDefaultMessage(false, true);
        this.version = version;
        this.networkVersion = networkVersion;
    }

}
