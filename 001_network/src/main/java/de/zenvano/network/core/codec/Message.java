/*
 * Base type for the objects the encoders accept. It carries a client id and a channel byte, which
 * UdpProtocolDecoder fills from the datagram header, plus two flags that subclasses set through
 * setDefaultMessage. All four fields are transient and non-public, so FieldSerializer never
 * includes them in the body.
 */
package de.zenvano.network.core.codec;

public abstract class Message {
	
	protected transient int default_id;
	protected transient byte default_channel;
	private transient boolean isDefault = false;
	private transient boolean isSession = false;

	public void setClientID(int id) {
		default_id = id;
	}

	public int getClientID() {
		return default_id;
	}

	public void setChannel(byte channel) {
		default_channel = channel;
	}
		
	public byte getChannel() {
		return default_channel;
	}
	
	protected void setDefaultMessage(boolean isDefault, boolean isSession) {
		this.isDefault = isDefault;
		this.isSession = isSession;
	}
	
	public boolean isDefaultMessage() {
		return this.isDefault;
	}
	
	public boolean isSessionMessage() {
		return this.isSession;
	}

}
