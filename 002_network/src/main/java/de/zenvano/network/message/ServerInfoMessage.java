package de.zenvano.network.message;

/**
 * Message used to transfer information how a Server is reachable and to identify it
 */
public class ServerInfoMessage extends Message
{
    public int id;
    /**
     * Either port array may be null; ServerInfoSerializer encodes null as a one-byte length of -1.
     */
    public int[] tcpPorts;
    public int[] udpPorts;
    public String uuid = "";
    
    public ServerInfoMessage()
    {
        isDefault = true;
    }
    
    public ServerInfoMessage(int id, int[] tcpPorts, int[] udpPorts, String uuid)
    {
        isDefault = true;
        this.id = id;
        this.tcpPorts = tcpPorts;
        this.udpPorts = udpPorts;
        this.uuid = uuid;
    }
}
