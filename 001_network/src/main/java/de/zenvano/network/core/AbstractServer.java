/*
 * Base for a server that owns an ordered list of listening channels, a map of connections by id,
 * and listeners for message classes and connection events. Subclasses register channels through
 * addUdpChannel and addTcpChannel, which share one global index, and must lock the server once it
 * has started so that no more listeners are added. update is the tick: it runs the subclass's
 * onUpdate, then sends ping messages and keepalives when their timers expire. The trigger methods
 * pass connection events to every state listener, and stop tears everything down so the server can
 * be started again.
 */
package de.zenvano.network.core;

import de.zenvano.network.core.codec.Message;
import de.zenvano.network.core.message.KeepaliveMessage;
import de.zenvano.network.core.message.ServerPingMessage;
import de.zenvano.network.core.message.listener.MessageListener;
import de.zenvano.network.core.message.listener.ServerStateListener;
import de.zenvano.network.server.core.AbstractServerChannel;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractServer {

	/** Wird TRUE sobald der Server gestartet ist. Damit wird verhindert das nach dem start der Channels, weitere msgListener hinzugefuegt werden koennen */
	private boolean lock = false;

	/**
	 * Each channel's position in this list equals its global index as long as channels are only
	 * added through addUdpChannel or addTcpChannel.
	 */
	protected CopyOnWriteArrayList<AbstractServerChannel> channels = new CopyOnWriteArrayList<AbstractServerChannel>();

	/**
	 * Keyed by the id given to addConnection; putting an existing id replaces that connection.
	 */
	private ConcurrentHashMap<Integer,AbstractConnection> connections = new ConcurrentHashMap<Integer,AbstractConnection>();

	private ConcurrentHashMap<Class<? extends Message>, MessageListener> listenerMappings = new ConcurrentHashMap<Class<? extends Message>, MessageListener>();
	private CopyOnWriteArrayList<ServerStateListener> stateListeners = new CopyOnWriteArrayList<ServerStateListener>();

	/**
	 * Holds the next global channel index, which is also the total count; udpChannels and
	 * tcpChannels split the same total by type.
	 */
	private int channelIndex = 0;
	private int udpChannels = 0;
	private int tcpChannels = 0;
	

	/**
	 * Both accumulate tpf across update calls and are reset to 0 once their limit is passed.
	 */
	private float updatePingTimer = 0.0f;
	private float updateKeepaliveTimer = 0.0f;
	
	/**
	 * Starts at 1, so the first client id handed out is 1; stop resets it.
	 */
	private final AtomicInteger id_counter = new AtomicInteger(1);

	// ################################################################################
	// SERVER
	// ################################################################################

	public abstract void start();

	public abstract int addChannel(Commons.ChannelType type, int port);

	protected abstract void onUpdate(float tpf);

	protected abstract void onStop();

	// ################################################################################
	// HANDLER
	// ################################################################################

	/**
	 * Fuegt einem bestimmten Message-Type einen listener hinzu
	 * 
	 * @param listener Der Listener der die ankommenden msg bearbeitet
	 * @param c Die msg  die behandelt werden sollen
	 */
	public void addMessageListener(MessageListener listener, Class<? extends Message> c){
		if(isLocked()){
			// This throws Error, not Exception, so ordinary catch (Exception) blocks do not
			// intercept it.
			throw new Error("Cannot add messagelistener when server is already running!");
		}
		listenerMappings.put(c, listener); 
	}
	
	public MessageListener getMessageListener(Class<? extends Message> c){
		return listenerMappings.get(c);
	}

	/**
	 * Fuegt einen StateListener hinzu. der auf verschiedenste connectionstatus reagiert.
	 * Eine statechange ist hier nur der grobe verbindungsstatus, zb connected- disconnected
	 */
	public void addStateListener(ServerStateListener listener){
		if(isLocked()){
			throw new Error("Cannot add state listener when server is already running!");
		}
		stateListeners.add(listener);
	}
	
	public CopyOnWriteArrayList<ServerStateListener> getServerStateListeners(){
		return this.stateListeners;
	}

	public AbstractServerChannel getChannel(int index){
		return channels.get(index);
	}

	public CopyOnWriteArrayList<AbstractServerChannel> getChannels(){
		return channels;
	}

	public int getChannelCount(){
		return channelIndex;
	}

	public int getUdpChannelCount(){
		return udpChannels;
	}

	public int getTcpChannelCount(){
		return tcpChannels;
	}

	protected int addUdpChannel(AbstractServerChannel channel){
		int index = channelIndex;
		channel.setGlobalIndex(index);
		// index equals channelIndex, which equals the list size while only these two methods add,
		// so this appends; for example, a TCP channel then a UDP channel get indices 0 and 1, with
		// one channel of each type counted.
		channels.add(index, channel);

		channelIndex++;
		udpChannels++;
		return index;
	}

	protected int addTcpChannel(AbstractServerChannel channel){
		int index = channelIndex;
		channel.setGlobalIndex(index);
		channels.add(index, channel);

		channelIndex++;
		tcpChannels++;
		return index;
	}

	// ################################################################################
	// CONNECTION HANDLING

	public void broadcast(Message msg){
		broadcast(Commons.DefaulTCPChannel, null, msg);
	}

	public void broadcast(AbstractConnection exclusion, Message msg){
		broadcast(Commons.DefaulTCPChannel, exclusion, msg);
	}

	public void broadcast(int channel, Message msg){
		broadcast(channel, null, msg);
	}

	/**
	 * The three overloads above fill in channel 0 and/or a null exclusion before delegating here.
	 */
	public abstract void broadcast(int channel, AbstractConnection exclusion, Message msg);

	public void addConnection(int id, AbstractConnection connection){
		connections.put(id, connection);
	}

	public AbstractConnection getConnection(int id){
		return connections.get(id);
	}

	public void removeConnection(int id){
		// Prints the removed connection, or null if the id was unknown, then prints the remaining
		// count.
		System.out.println("REMOVE: "+connections.remove(id)+" - "+id+" - ");
		System.out.println(connections.size());
	}

	public Collection<AbstractConnection> getConnections(){
		return connections.values();
	}


	// ################################################################################

	public void triggerClientChangeState(AbstractConnection source, AbstractConnection.ClientStates oldState, AbstractConnection.ClientStates newState){
		// AbstractConnection.setState calls this on every set, so repeated states are filtered
		// here rather than there.
		if(oldState == newState) return;
		
		for(ServerStateListener e : this.stateListeners)
			e.clientChangeState(this, source, oldState, newState);
	}

	public void triggerClientConnected(AbstractConnection source){
		for(ServerStateListener e : this.stateListeners)
			e.clientConnected(this, source);
	}

	public void triggerClientDisconnected(AbstractConnection source){
		for(ServerStateListener e : this.stateListeners)
			e.clientDisconnected(this, source);
	}

	public void triggerClientTimeout(AbstractConnection source){
		for(ServerStateListener e : this.stateListeners)
			e.clientTimeout(this, source);
	}

	public void triggerClientChannelLosingConnection(AbstractConnection source, AbstractServerChannel channel){
		// Reads the field directly; while the connection is Disconnecting, no listener is told
		// about channel loss.
		if(source.clientState == AbstractConnection.ClientStates.Disconnecting) return;
		
		for(ServerStateListener e : this.stateListeners)
			e.clientChannelLosingConnection(this, source, channel);
	}

	public void triggerClientReconnected(AbstractConnection source, AbstractServerChannel channel){
		for(ServerStateListener e : this.stateListeners)
			e.clientReconnected(this, source);
	}


	public int getNextClientID(){
		// getAndIncrement is atomic, so concurrent callers never receive the same id until stop
		// resets the counter.
		return id_counter.getAndIncrement();
	}


	// ################################################################################

	protected void setLocked(boolean lock){
		this.lock = lock;
	}

	protected boolean isLocked(){
		return lock;
	}

	// ################################################################################
	
	
	public void update(float tpf){
		onUpdate(tpf);
		
		
		updatePingTimer += tpf;
		// Fires once the summed tpf exceeds Commons.UpdateTimer (10): with tpf 1 the timer reads
		// 11 on the eleventh call, a ping goes out, and counting restarts at 0.
		if(updatePingTimer > Commons.UpdateTimer){
			updatePingTimer = 0;

			for(AbstractConnection connection : connections.values()){
				// Each ServerPingMessage carries the current time plus the connection's last
				// measured pings, which calcPing recomputes from a message's serverSendTime and
				// clientSendTime.
				connection.sendMessage(Commons.DefaulTCPChannel, new ServerPingMessage(System.currentTimeMillis(), connection.getServerClientPing(), connection.getClientServerPing(), connection.getPing() ) );
			}
		}
		
		
		updateKeepaliveTimer += tpf;
		// Uses the same scheme with Commons.KeepaliveTimer (120): with tpf 1 the keepalive round
		// runs on the 121st call.
		if(updateKeepaliveTimer > Commons.KeepaliveTimer){
			updateKeepaliveTimer = 0;
			
			// One message instance is reused for every send in this round.
			KeepaliveMessage msg = new KeepaliveMessage();
			for(AbstractConnection connection : connections.values()){
				// Sends on every channel for every connection, so 3 connections and 2 channels
				// produce 6 sends, each logged to stdout.
				for(AbstractServerChannel channel : channels){
					System.out.println("SEND KeepaliveMessage Conn:"+connection.id+" ch: "+channel.getGlobalIndex());
					connection.sendMessage(channel.getGlobalIndex(), msg);
				}
			}
		}
	}

	/**
	 * Order: onStop runs first while connections and channels still exist. Then the lock is
	 * released, ids are reset and connections cleared. Channels are stopped before the list is
	 * emptied and their counters reset, so a restart adds its channels from index 0 again.
	 */
	public void stop(){
		// ALL Channels disconnect
		onStop();
		
		// unlock channels (so listener can be added on reStart)
		setLocked(false);
		
		// Reset ids
		id_counter.set(1);
		
		// Clear connections hashmap
		connections.clear();
		
		// Shutdown channels
		for(AbstractServerChannel channel : channels){
			// The list permits null entries, which are skipped here.
			if(channel != null){
				System.err.println("Shutdown "+channel.getChannelType()+" channel: "+channel.getPort());
				channel.stop();
			}
		}
		
		// Clear all channels
		channels.clear();
		channelIndex = 0;
		udpChannels = 0;
		tcpChannels = 0;
	}
}
