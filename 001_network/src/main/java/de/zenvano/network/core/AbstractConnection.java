package de.zenvano.network.core;

import de.zenvano.network.core.codec.Message;
import de.zenvano.network.core.message.ServerPingMessage;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server-side view of one client. The id is supplied by the server, and the uuid is random per
 * instance.
 */
public abstract class AbstractConnection {

	protected AbstractServer server;

	/** Unique connection ID */
	protected final int id; 
	
	/** Random unique ID of this connection */
	protected final String uuid; 

	protected String address;
	
	public static enum ClientStates { Connected, ConnectingTCP, ConnectingUDP, Reconnecting, Disconnecting, Disconnected };

	
	
	protected volatile ClientStates clientState = ClientStates.Disconnected;
	private volatile long lastStateChange = System.currentTimeMillis();


	private ConcurrentHashMap<String, Object> sessionData = new ConcurrentHashMap<String, Object>();
	

	private volatile short ping = 0;
	private volatile short pingClientServer = 0;
	private volatile short pingServerClient = 0;

	public AbstractConnection(AbstractServer server, String address, int id){
		this.address = address;
		this.server = server;
		this.uuid = UUID.randomUUID().toString();
		this.id = id;
	}
	
	public synchronized ClientStates getState(){
		return this.clientState;
	}

	/**
	 * Unlike the client version, this always refreshes lastStateChange, even when the state is
	 * unchanged. The server drops equal-state events before listeners see them.
	 */
	public synchronized void setState(ClientStates state){
		ClientStates oldState = this.clientState;
		this.lastStateChange = System.currentTimeMillis();
		this.clientState = state;
		
		// Listeners run while this connection's monitor is held.
		this.server.triggerClientChangeState(this, oldState, state);
	}
	
	public long getlastStateChange(){
		return this.lastStateChange;
	}

	// #####################################

	/** 
	 * IP des Connection
	 * @return
	 */
	public String getAddress(){
		return this.address;
	}

	public int getID(){
		return this.id;
	}

	public String getUUID(){
		return this.uuid;
	}

	/**
	 * Server-Ping
	 * Zeit die eine message von SERVER --> CLIENT --> SERVER benoetigt
	 * @return
	 */
	public short getPing() {
		return ping;
	}

	/**
	 * Zeit die eine message SERVER --> CLIENT benoetigt
	 * @return
	 */
	public short getServerClientPing() {
		return pingServerClient;
	}

	/**
	 * Zeit die eine message CLIENT --> SERVER benoetigt
	 * @return
	 */
	public short getClientServerPing() {
		return pingClientServer;
	}


	/**
	 * Example: serverSendTime 1000, clientSendTime 1040, now 1100 gives ping 100, client-server 60
	 * and server-client 40. Server-client compares the client clock with the server clock.
	 * Differences above 32767 ms wrap when cast to short.
	 */
	public void calcPing(ServerPingMessage msg){
		long currentTime = System.currentTimeMillis();
		this.ping = (short)(currentTime - msg.serverSendTime);
		this.pingClientServer = (short)(currentTime - msg.clientSendTime);
		this.pingServerClient = (short)(msg.clientSendTime - msg.serverSendTime);
	}

	/**
	 * Ersetzt, oder entfernt wenn value NULL ein objekt im sessionData Hashmap
	 * @param name
	 * @param value
	 * @return
	 */
	public Object setAttribute(String name, Object value){
		// Returns the previous value, or null if the name was absent.
		if(value == null) return sessionData.remove(name);
		else return sessionData.put(name, value);
	}

	/**
	 * Liefert ein objekt aus dem sessionData Hashmap
	 * @param name
	 * @return
	 */
	public <T> Object getAttribute(String name){
		return sessionData.get(name);
	}
	
	// #####################################    

	public void sendMessage(Message msg){
		// Defaults to channel 0.
		sendMessage(Commons.DefaulTCPChannel, msg);
	}
	
	public abstract void sendMessage(int channel, Message msg);
	
	public abstract void disconnect(String cause);
	
	public abstract void disconnect(String cause, boolean force);

}
