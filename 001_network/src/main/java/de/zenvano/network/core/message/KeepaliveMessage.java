/*
 * Carries a fixed ten-byte array and is serialized by the shared default FieldSerializer.
 */
package de.zenvano.network.core.message;

import de.zenvano.network.core.codec.Message;

public class KeepaliveMessage extends Message{
    
    public byte[] dummyData = new byte[10];
    
    public KeepaliveMessage(){
        setDefaultMessage(true, false);
    }
}
