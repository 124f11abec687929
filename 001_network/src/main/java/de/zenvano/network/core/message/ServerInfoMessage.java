/*
 * Describes a server by id, its list of ports and a uuid, and is serialized by
 * ServerInfoSerializer. An empty uuid comes back null after a round trip.
 */
package de.zenvano.network.core.message;

import de.zenvano.network.core.Commons;
import de.zenvano.network.core.codec.Message;

/**
 * Gives information about the ports of the server
 */
public class ServerInfoMessage extends Message{
    
    public int id;
    public Port[] ports;
    public String uuid = "";

    
    public ServerInfoMessage(){
        setDefaultMessage(false, true);
    }
    
    public ServerInfoMessage(int id, Port[] ports, String uuid) {
        setDefaultMessage(false, true);
        
        this.id = id;
        this.ports = ports;
        this.uuid = uuid;
    }
    
    /**
     * Port is a nested class of a Message subclass, so Serializer.registerClass also registers it,
     * with ServerInfoSerializer.
     */
    public static class Port {
        
        public int port;
        public int globalIndex;
        public int typeIndex;
        /**
         * Only TCP survives the wire as itself; any other value is read back as UDP.
         */
        public Commons.ChannelType type;
        
        public Port(int port, int globalIndex, int typeIndex, Commons.ChannelType type) {
            this.port = port;
            this.globalIndex = globalIndex;
            this.typeIndex = typeIndex;
            this.type = type;
        }
    }
    
}
