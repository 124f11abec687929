package de.zenvano.network.message;

/**
 * First message of a client on channel 0, carrying its version
 */
public class ClientRegisterMessage extends Message
{
    public String version;
    
    public ClientRegisterMessage()
    {
        isDefault = true;
    }
}
