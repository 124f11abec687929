package de.zenvano.network.message;

/**
 * Sent by the server, stamped and returned by the client; it carries the last measured values
 */
public class ServerPingMessage extends Message
{
    public long serverSendTime;
    public long clientSendTime;
    public short oldServerClientPing;
    public short oldClientServerPing;
    public short oldPing;
    
    public ServerPingMessage()
    {
        isDefault = true;
    }
    
    public ServerPingMessage(long serverSendTime, short oldServerClientPing, short oldClientServerPing, short oldPing)
    {
        isDefault = true;
        this.serverSendTime = serverSendTime;
        this.oldServerClientPing = oldServerClientPing;
        this.oldClientServerPing = oldClientServerPing;
        this.oldPing = oldPing;
    }
}
