/*
 * Holds the send timestamps and the previous ping values, which ServerPingSerializer encodes in
 * field order.
 */
package de.zenvano.network.core.message;

import de.zenvano.network.core.codec.Message;

/**
 * Information about the current ping.
 */
public class ServerPingMessage extends Message{
    
    public long serverSendTime = 0;
    public long clientSendTime = 0;
    public short oldServerClientPing = 0;
    public short oldClientServerPing = 0;
    /**
     * The three ping values are shorts, so they are limited to -32768..32767.
     */
    public short oldPing = 0;
    
    
    public ServerPingMessage(){
        setDefaultMessage(true, false);
    }
    
    /**
     * clientSendTime is not set here and stays 0.
     */
    public ServerPingMessage(long serverSendTime, short oldServerClientPing, short oldClientServerPing, short oldPing){
        setDefaultMessage(true, false);
        
        this.serverSendTime = serverSendTime;
        this.oldServerClientPing = oldServerClientPing;
        this.oldClientServerPing = oldClientServerPing;
        this.oldPing = oldPing;
    }
    
}
