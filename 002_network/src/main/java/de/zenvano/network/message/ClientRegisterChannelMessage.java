package de.zenvano.network.message;

/**
 * Registers a further channel of a client; the server returns it on that channel
 */
public class ClientRegisterChannelMessage extends Message
{
    /**
     * 0 for a TCP channel, any other value for a UDP channel.
     */
    public byte type;
    public int id;
    
    public ClientRegisterChannelMessage()
    {
        isDefault = true;
    }
    
    public ClientRegisterChannelMessage(byte type, int id)
    {
        isDefault = true;
        this.type = type;
        this.id = id;
    }
}
