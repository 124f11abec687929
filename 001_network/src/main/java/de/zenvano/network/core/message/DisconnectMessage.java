package de.zenvano.network.core.message;

import de.zenvano.network.core.codec.Message;

/**
 * Send from each party if someone requests a disconnect
 */
public class DisconnectMessage extends Message{
    
    /**
     * Both constructors allow null here. This class uses the default field serializer.
     */
    public String reason;
    
    
    public DisconnectMessage(){
        setDefaultMessage(true, false);
    }
    
    public DisconnectMessage(String reason){
        setDefaultMessage(true, false);
        this.reason = reason;
    }
    
}
