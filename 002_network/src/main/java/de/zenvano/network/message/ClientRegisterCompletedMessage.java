package de.zenvano.network.message;

/**
 * Sent by the client once every channel is registered
 */
public class ClientRegisterCompletedMessage extends Message
{
    public int id;
    
    public ClientRegisterCompletedMessage()
    {
        isDefault = true;
    }
    
    public ClientRegisterCompletedMessage(int id)
    {
        isDefault = true;
        this.id = id;
    }
}
