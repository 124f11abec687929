/*
 * Base for a network client that keeps its connection id, address, coarse connection state,
 * per-message-class listeners and an indexed list of channels, while subclasses supply connect,
 * disconnect, sending and the per-tick update. Listeners must be registered before a subclass
 * calls setLocked(true); after that, both add methods throw Error. State changes go through
 * setClientState, which stamps the time and notifies the state listeners only when the state
 * actually differs. Messages sent without a channel number go to Commons.DefaulTCPChannel, index
 * 0.
 */
package de.zenvano.network.core;

import de.zenvano.network.client.core.AbstractClientChannel;
import de.zenvano.network.client.core.ClientDisconnectHandler;
import de.zenvano.network.core.codec.Message;
import de.zenvano.network.core.message.listener.ClientStateListener;
import de.zenvano.network.core.message.listener.MessageListener;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractClient {

	public static enum ClientStates { Connected, Connecting, ConnectingUdp, Reconnecting, Disconnecting, Disconnected };

	/** Unique connection ID */
	protected int id;

	/** Wird TRUE sobald der Client connected. Damit wird verhindert das nach dem connect, weitere msgListener hinzugefuegt werden koennen */
	private boolean lock = false;

	protected String address;
	
	/**
	 * Starts as Disconnected, so a first setClientState(Disconnected) is ignored and notifies
	 * nobody.
	 */
	private ClientStates clientState = ClientStates.Disconnected;

	/**
	 * Keyed by exact message class, so a second listener for the same class replaces the first; a
	 * null class or null listener makes put throw NullPointerException.
	 */
	private final ConcurrentHashMap<Class<? extends Message>, MessageListener> listenerMappings = new ConcurrentHashMap<Class<? extends Message>, MessageListener>();
	private final CopyOnWriteArrayList<ClientStateListener> stateListeners = new CopyOnWriteArrayList<ClientStateListener>();
	
	private CopyOnWriteArrayList<AbstractClientChannel> channels = new CopyOnWriteArrayList<AbstractClientChannel>();
	/**
	 * Stays 0 until the first real state change, then holds System.currentTimeMillis() of the
	 * latest one.
	 */
	private long lastStateChange = 0;

	// CLIENT

	public abstract boolean connect(String address, int port);

	public abstract void disconnect();
	
	public abstract void disconnect(final ClientDisconnectHandler callback);
	
	public abstract void sendMessage(int channel, Message msg);

	public abstract void update(float tpf);

	public abstract void terminate();
	

	// GETTER

	public int getID(){
		return this.id;
	}

	public String getAddress(){
		return this.address;
	}
	
	/**
	 * Listeners run inside this synchronized method, so other threads calling getClientState or
	 * setClientState wait until every listener has returned.
	 */
	public synchronized void setClientState(ClientStates state){
		if(this.clientState == state) return;
		ClientStates oldState = this.clientState;

		this.clientState = state;
		this.lastStateChange = System.currentTimeMillis();
		
		for(ClientStateListener e : this.stateListeners)
			e.onClientChangeState(this, oldState, state);
	}

	public synchronized ClientStates getClientState(){
		return this.clientState;
	}
	
	public long getLastStateChange(){
		return this.lastStateChange;
	}
	
	// HANDLER

	/**
	 * Fuegt einem bestimmten Message-Type einen listener hinzu
	 * 
	 * @param listener Der Listener der die ankommenden msg bearbeitet
	 * @param c Die msg  die behandelt werden sollen
	 */
	public void addMessageListener(MessageListener listener, Class<? extends Message> c){
		if(isLocked()){
			throw new Error("Cannot add messagelistener when Client is already connected!");
		}
		listenerMappings.put(c, listener); 
	}
	
	/**
	 * Fuegt einen StateListener hinzu. der auf verschiedenste connectionstatus reagiert.
	 * Eine statechange ist hier nur der grobe verbindungsstatus, zb connected- disconnected
	 */
	public void addStateListener(ClientStateListener listener){
		if(isLocked()){
			throw new Error("Cannot add messagelistener when Client is already connected!");
		}
		stateListeners.add(listener);
	}
	
	/**
	 * Returns the live list itself, so entries added through it skip the lock check in
	 * addStateListener.
	 */
	public CopyOnWriteArrayList<ClientStateListener> getStateListeners(){
		return this.stateListeners;
	}

	public MessageListener getMessageListener(Class<? extends Message> c){
		return listenerMappings.get(c);
	}

	public void sendMessage(Message msg){
		sendMessage(Commons.DefaulTCPChannel, msg);
	}

	public AbstractClientChannel getChannel(int index){
		return channels.get(index);
	}

	public CopyOnWriteArrayList<AbstractClientChannel> getChannels(){
		return channels;
	}
	
	private int channelIndex = 0;
	
	/**
	 * Takes the next value of channelIndex and appends, so two calls give indices 0 and 1; the
	 * other two channel methods never advance this counter.
	 */
	protected void addChannel(AbstractClientChannel channel){
		int index = channelIndex++;
		channel.setIndex(index);
		channels.add(channel);
	}

	protected void addChannel(int index, AbstractClientChannel channel){
		channel.setIndex(index);
		// Inserting moves the channels after index up one position, while their stored index stays
		// unchanged.
		channels.add(index, channel);
	}

	protected void replaceChannel(int index, AbstractClientChannel channel){
		channel.setIndex(index);
		// The index must already exist (0 to size-1), otherwise set throws
		// IndexOutOfBoundsException.
		channels.set(index, channel);
	}

	// ################################################################################

	protected void setLocked(boolean lock){
		this.lock = lock;
	}

	protected boolean isLocked(){
		return lock;
	}
}
