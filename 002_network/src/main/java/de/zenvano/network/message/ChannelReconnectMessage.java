package de.zenvano.network.message;

/**
 * Sent on a rebuilt channel so the server can bind it to the client's connection again
 */
public class ChannelReconnectMessage extends Message
{
    public int id;
    public String uuid;
    
    public ChannelReconnectMessage()
    {
        isDefault = true;
    }
    
    public ChannelReconnectMessage(int id, String uuid)
    {
        isDefault = true;
        this.id = id;
        this.uuid = uuid;
    }
}
