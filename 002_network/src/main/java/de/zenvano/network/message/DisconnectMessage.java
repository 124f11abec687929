package de.zenvano.network.message;

/**
 * Message carrying the reason of a disconnect
 */
public class DisconnectMessage extends Message
{
    public String reason = "";
    
    /**
     * Both constructors mark this as an internal (default) message type.
     */
    public DisconnectMessage()
    {
        isDefault = true;
    }
    
    public DisconnectMessage(String reason)
    {
        isDefault = true;
        this.reason = reason;
    }
}
