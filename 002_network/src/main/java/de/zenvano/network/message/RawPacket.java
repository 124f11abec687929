package de.zenvano.network.message;

import de.zenvano.network.base.HostedConnection;
import de.zenvano.network.base.MessageProtocol;
import de.zenvano.network.kernel.Endpoint;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper for incoming raw packets (e.g ByteBuffer)
 */
public class RawPacket implements Runnable
{
    private Endpoint source;
    private boolean reliable;
    private final MessageProtocol protocol;
    
    /**
     * Bytes are appended to the source's protocol at construction, so data queues in construction
     * order even if run() happens later.
     */
    public RawPacket(Endpoint source, byte[] data, boolean reliable)
    {
        this.source = source;
        this.reliable = reliable;
        protocol = source.getKernel().getAdapter().getMessageProtocol(source);
        protocol.addRawData(data);
    }
    
    /**
     * @return the Endpoint this RawPacket was received from
     */
    public Endpoint getSource()
    {
        return source;
    }
    
    /**
     * @return true if data was received over a reliable transport channel, else false
     */
    public boolean isReliable()
    {
        return reliable;
    }
    
    @Override
    public void run()
    {
        // Locks the protocol shared with other packets from this source, so only one decodes from
        // it at a time.
        synchronized (protocol)
        {
            try
            {
                ByteBuffer buffer = ByteBuffer.wrap(protocol.getRawData());
                
                int count = protocol.addBuffer(buffer);
                // Over UDP a packet that completes nothing is logged and dropped; over reliable
                // transport later packets may still complete the data.
                if (count == 0 && !reliable)
                {
                    Logger.getLogger(RawPacket.class.getName()).log(Level.WARNING, "RawPacket (UDP) contained incomplete data (EndpointID: {0})", source.getId());
                    return;
                }
                
                Message m;
                // Drains every complete message decoded so far, dispatching each in order.
                while ((m = protocol.getMessage()) != null)
                {
                    source.getKernel().getAdapter().dispatch(source, m);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                protocol.resetCurrent();
                // we count those errors and shut down the connection if too many bad packets came in
                HostedConnection conn = source.getHostedConnection();
                if (conn != null)
                {
                    // Pre-increment: the 51st failure, the first to push the counter past 50,
                    // closes the connection.
                    if (++conn.errorcounter > 50) conn.closeConnection(true);
                }
            }
        }
    }
}
