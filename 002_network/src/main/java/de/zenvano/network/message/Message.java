package de.zenvano.network.message;

/**
 * Messages can be sent over a Channel, therewith its receivers' messageReceived(...) methods get called.
 * Custom messages must extend this abstract class.
 */
public abstract class Message
{
    protected boolean isDefault = false; //internal message types are marked as default
    
    /**
     * Overrides the flag subclasses set in their constructors; isDefaultMessage then reports the
     * new value.
     */
    public void setDefaultMessage(boolean set)
    {
        isDefault = set;
    }
    
    /**
     * @return true if its a message with internal purpose
     */
    public boolean isDefaultMessage()
    {
        return isDefault;
    }
}
