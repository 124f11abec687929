/*
 * Hosts a server whose channels are kernel adapters, numbered by their position in the kernel
 * list; the constructor always creates TCP channel 0 and UDP channel 1 on the same port. A client
 * first registers on one channel with registerClient, which checks the version, assigns an id and
 * UUID, parks the connection as pending and replies with the extra channel ports. Each further
 * channel is joined through registerClientChannel, and onClientConnectCompleted then moves the
 * connection into the lookup maps. A scheduled ping task times out stalled clients and pings live
 * ones over UDP. Channels and listeners must be added before startServer.
 */
package de.zenvano.network;

import de.zenvano.network.base.Connection;
import de.zenvano.network.base.HostedConnection;
import de.zenvano.network.base.MessageProtocol;
import de.zenvano.network.kernel.Endpoint;
import de.zenvano.network.kernel.KernelAdapter;
import de.zenvano.network.kernel.tcp.TcpKernel;
import de.zenvano.network.kernel.udp.UdpKernel;
import de.zenvano.network.listener.MessageListener;
import de.zenvano.network.listener.ServerStateListener;
import de.zenvano.network.message.ClientRegisterChannelMessage;
import de.zenvano.network.message.ClientRegisterMessage;
import de.zenvano.network.message.DisconnectMessage;
import de.zenvano.network.message.Message;
import de.zenvano.network.message.ServerInfoMessage;
import de.zenvano.network.message.ServerPingMessage;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class NetworkServer implements Server {

	/**
	 * Single thread that runs the ping task every two seconds.
	 */
	private ScheduledExecutorService executor = Executors
			.newSingleThreadScheduledExecutor();
	private PingThread pingThread;

	/** Kernel that index == 0 is TCP. */
	public static final int CHANNEL_TCP = 0;

	/** Kernel that index == 1 is UDP. */
	public static final int CHANNEL_UDP = 1;

	/**
	 * Thread counts used by the two-argument addChannel and by the constructor's default channels.
	 */
	private int defaultThreadCountTCP = 2;
	private int defaultThreadCountUDP = 2;

	private InetSocketAddress address;
	private String version;
	/**
	 * The list index of an adapter is its channel number, which is also the id its kernel is built
	 * with.
	 */
	private CopyOnWriteArrayList<KernelAdapter> kernels = new CopyOnWriteArrayList<KernelAdapter>();
	private boolean isRunning = false;

	/**
	 * Connections that have registered but not finished joining all channels, keyed by client id.
	 */
	private ConcurrentHashMap<Integer, HostedConnection> pendingConnections = new ConcurrentHashMap<Integer, HostedConnection>();
	private ConcurrentHashMap<Integer, HostedConnection> connections = new ConcurrentHashMap<Integer, HostedConnection>();
	/**
	 * Lookup from each endpoint of a completed connection back to its connection.
	 */
	private ConcurrentHashMap<Endpoint, HostedConnection> endpointConnections = new ConcurrentHashMap<Endpoint, HostedConnection>();
	private ConcurrentHashMap<String, HostedConnection> uuidConnections = new ConcurrentHashMap<String, HostedConnection>();
	/**
	 * Keyed by exact message class, so dispatch does not match a subclass against a superclass
	 * listener.
	 */
	private ConcurrentHashMap<Class<? extends Message>, MessageListener> listenerMappings = new ConcurrentHashMap<Class<? extends Message>, MessageListener>();
	private CopyOnWriteArrayList<ServerStateListener> stateListeners = new CopyOnWriteArrayList<ServerStateListener>();

	/**
	 * Slot i is true while client id i is in use; slot 0 is marked used from the start, so
	 * handed-out ids begin at 1.
	 */
	private ArrayList<Boolean> clientIds = new ArrayList<Boolean>();
	/**
	 * Flattened (channel index, port) pairs for channels beyond the first of each transport; null
	 * until startServer and again after stopServer.
	 */
	private int[] tcpPorts = null;
	private int[] udpPorts = null;

	private static final Logger logger = Logger.getLogger(NetworkServer.class
			.getName());

	public NetworkServer(final InetSocketAddress address, final String version,
			int defaultThreadCountTCP, int defaultThreadCountUDP) {
		System.out.println("NetworkServer version 0.6");
		clientIds.add(true);
		this.address = address;
		this.version = version;
		this.defaultThreadCountTCP = defaultThreadCountTCP;
		this.defaultThreadCountUDP = defaultThreadCountUDP;

		addChannel(address.getPort(), defaultThreadCountTCP,
				Network.ChannelType.TCP);
		addChannel(address.getPort(), defaultThreadCountUDP,
				Network.ChannelType.UDP);
	}

	public String getVersion() {
		return this.version;
	}

	/**
	 * Adds a TCP or UDP channel. Once the server has been started it is not
	 * possible to add new channels.
	 */
	@Override
	public void addChannel(int port, Network.ChannelType type) {
		if (type == Network.ChannelType.TCP) {
			addChannel(port, defaultThreadCountTCP, type);
		} else {
			addChannel(port, defaultThreadCountUDP, type);
		}
	}

	/**
	 * Adds a TCP or UDP channel with a specified number of threads for that
	 * channel.
	 */
	@Override
	public void addChannel(final int port, final int threadCount, final Network.ChannelType type) {
		// Adapters are built with a reference to this server, so the channel set is fixed once
		// running.
		if (isRunning)
			throw new Error("Cannot add channel when server is already running!");

		for (KernelAdapter kernel : kernels) {
			// Only a clash of the same transport and port is rejected, so TCP and UDP may share a
			// port, as the constructor's two default channels do.
			if (kernel.isReliable() == (type == Network.ChannelType.TCP) 
					&& kernel.getKernelAddress().getPort() == port)
				throw new IllegalStateException("Port " + port + " is already used"
						+ " by another kernel!");
		}

		if (type == Network.ChannelType.TCP) {
			// kernels.size() is the index the new adapter receives on the next line, keeping
			// kernel id and channel number equal.
			TcpKernel tcp = new TcpKernel(kernels.size(), 
					new InetSocketAddress(address.getAddress(), port));
			kernels.add(new KernelAdapter(this, tcp, true, threadCount));
		} else if (type == Network.ChannelType.UDP) {
			UdpKernel udp = new UdpKernel(kernels.size(), 
					new InetSocketAddress(address.getAddress(), port));
			kernels.add(new KernelAdapter(this, udp, false, threadCount));
		}
	}

	public void replaceEndpointConnection(Endpoint oldEnd, Endpoint newEnd) {
		// Re-keys a completed connection to a new endpoint; endpoints with no completed connection
		// are ignored.
		HostedConnection con = endpointConnections.get(oldEnd);
		if (con == null)
			return;
		endpointConnections.remove(oldEnd);
		endpointConnections.put(newEnd, con);
	}

	@Override
	public boolean isRunning() {
		return isRunning;
	}

	@Override
	public void startServer() {
		ArrayList<Integer> tcpPorts = new ArrayList<>();
		ArrayList<Integer> udpPorts = new ArrayList<>();

		// Each kernel contributes two entries: its channel index, then its port.
		int id = 0;
		for (KernelAdapter kernel : kernels) {
			if (kernel.isReliable()) {
				tcpPorts.add(id);
				tcpPorts.add(kernel.getKernelAddress().getPort());
			} else {
				udpPorts.add(id);
				udpPorts.add(kernel.getKernelAddress().getPort());
			}
			id++;
		}

		// Drops the first pair of each list, i.e. the default channel the client already knows.
		// Example: TCP 5000 at 0, UDP 5000 at 1, TCP 5001 at 2 gives tcp list [0,5000,2,5001], so
		// tcpPorts becomes [2,5001] and udpPorts becomes empty.
		this.tcpPorts = new int[tcpPorts.size() - 2];
		this.udpPorts = new int[udpPorts.size() - 2];

		for (int i = 2; i < tcpPorts.size(); i++) {
			this.tcpPorts[i - 2] = tcpPorts.get(i);
		}
		for (int i = 2; i < udpPorts.size(); i++) {
			this.udpPorts[i - 2] = udpPorts.get(i);
		}

		// Set before the kernels start so later addChannel and listener registrations are refused.
		isRunning = true;
		for (KernelAdapter kernel : kernels) {
			kernel.startUp();
		}

		// First run is immediate; the ping task counts its timers in steps of 2 to match this
		// two-second period.
		pingThread = new PingThread(kernels.get(CHANNEL_UDP));
		executor.scheduleAtFixedRate(pingThread, 0, 2, TimeUnit.SECONDS);
	}

	@Override
	public synchronized void stopServer() {
		// Cleared first so broadcast failures during teardown are no longer printed.
		isRunning = false;

		try {
			// Stops the ping task before the maps it walks are cleared.
			executor.shutdownNow();
			executor.awaitTermination(2500, TimeUnit.MILLISECONDS);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		for (HostedConnection connection : connections.values()) {
			connection.terminate();
		}
		for (HostedConnection connection : pendingConnections.values()) {
			connection.terminate();
		}
		for (HostedConnection connection : endpointConnections.values()) {
			connection.terminate();
		}
		for (Endpoint endpoint : endpointConnections.keySet()) {
			endpoint.terminate();
		}

		connections.clear();
		pendingConnections.clear();
		uuidConnections.clear();
		endpointConnections.clear();
		// Resets the id pool but keeps slot 0 reserved, as the constructor does.
		clientIds.clear();
		clientIds.add(true);
		tcpPorts = null;
		udpPorts = null;

		System.out.println("Stopping " + kernels.size() + " kernel adapters...");
		for (KernelAdapter kernel : kernels) {
			try {
				kernel.terminate();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Adapters are discarded, so channels must be added again before another start.
		kernels.clear();
	}

	@Override
	public void addMessageListener(MessageListener listener,
			Class<? extends Message> c) {

		if (isRunning)
			throw new Error("Cannot add messagelistener when server"
					+ " is already running!");
		listenerMappings.put(c, listener);
	}

	@Override
	public MessageListener getMessageListener(final Class<? extends Message> c) {
		return listenerMappings.get(c);
	}

	@Override
	public void addStateListener(ServerStateListener listener) {

		if (isRunning)
			throw new Error("Cannot add state listener when server "
					+ "is already running!");
		this.stateListeners.add(listener);
	}

	public void setEndpointHostedConnection(Endpoint endpoint, 
			HostedConnection conn) {
		this.endpointConnections.put(endpoint, conn);
	}

	protected synchronized int nextClientId() {
		for (int i = 0; i < clientIds.size(); i++) {
			final boolean current = clientIds.get(i);
			if (!current) {
				clientIds.set(i, true);
				return i;
			}
		}
		clientIds.add(true);
		System.out.println("NEXT CLIENT ID: " + (clientIds.size() - 1));
		return clientIds.size() - 1;
	}

	protected synchronized void removeClientId(int id) {
		if (id >= clientIds.size())
			return;
		clientIds.set(id, false);
	}

	public HostedConnection getPendingConnection(final int endpointId) {
		return pendingConnections.get(endpointId);
	}

	public HostedConnection getConnection(final Endpoint endpoint) {
		return endpointConnections.get(endpoint);
	}

	public HostedConnection getConnection(final String uuid) {
		return uuidConnections.get(uuid);
	}

	@Override
	public Collection<HostedConnection> getConnections() {
		return connections.values();
	}

	@Override
	public Connection getConnection(int connectionID) {
		return connections.get(connectionID);
	}

	public int getChannel(KernelAdapter adapter) {
		return kernels.indexOf(adapter);
	}

	@Override
	public void broadcast(final Message m) {
		// Overloads without a channel use TCP.
		broadcast(CHANNEL_TCP, null, m);
	}

	@Override
	public void broadcast(final Connection exclusion, final Message m) {
		broadcast(CHANNEL_TCP, exclusion, m);
	}

	@Override
	public void broadcast(final int channel, final Message m) {
		broadcast(channel, null, m);
	}

	@Override
	public void broadcast(int channel, final Connection exclusion, final Message m) {
		try {
			// Serializes once into the buffer from Network.sharedBuffer, and the same bytes go to
			// every recipient.
			broadcast(channel, exclusion, 
					MessageProtocol.messageToBuffer(m, Network.sharedBuffer.get()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void broadcast(int channel, final Connection exclusion, final ByteBuffer buffer) {
		try {
			// An invalid channel index throws here and is caught below like any send failure.
			kernels.get(channel).broadcast(exclusion, buffer);
		} catch (Exception ex) {
			if (isRunning()) {
				ex.printStackTrace();
			}
		}
	}

	protected void dispatch(final HostedConnection source, final Message message) {
		// A message with no registered listener is logged and dropped.
		MessageListener listener = listenerMappings.get(message.getClass());
		if (listener == null) {
			logger.log(Level.WARNING, 
					"No message listener found for message: {0}", message.getClass().getName());
			return;
		}

		listener.messageReceived(source, message);
	}

	public void registerClient(KernelAdapter adapter, Endpoint endpoint, ClientRegisterMessage message) {
		// On a version mismatch the client is told why and closed with close(false); if sending
		// fails it is closed with close(true).
		if (!this.version.equals(message.version)) {
			try {
				DisconnectMessage m = new DisconnectMessage("Client/Server version mismatch");
				endpoint.send(MessageProtocol.messageToBuffer(m, Network.sharedBuffer.get()));
				endpoint.close(false);
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				endpoint.close(true);
				return;
			}
		}

		final String uuid = UUID.randomUUID().toString();
		// The connection gets one slot per current channel, and the registering endpoint fills the
		// slot of the channel it arrived on.
		final HostedConnection connection = new HostedConnection(nextClientId(), kernels.size(), uuid);
		connection.setChannel(getChannel(adapter), endpoint);
		endpoint.setHostedConnection(connection);
		pendingConnections.put(connection.getId(), connection);

		// Tells the client its id, UUID and the extra ports it should register on.
		ServerInfoMessage infoMessage = new ServerInfoMessage(connection.getId(), 
				tcpPorts, udpPorts, uuid);
		connection.send(infoMessage);

		for (ServerStateListener listener : stateListeners)
			listener.connectionPending(this, connection);
	}

	public void registerClientChannel(KernelAdapter adapter, 
			Endpoint endpoint, ClientRegisterChannelMessage message) {

		// message.id is the id sent in ServerInfoMessage; an unknown id terminates the endpoint.
		final HostedConnection connection = pendingConnections.get(message.id);
		if (connection == null) {
			logger.log(Level.WARNING, "No pending connection for client {0}", message.id);
			endpoint.terminate();
			return;
		}
		int channel = getChannel(adapter);
		// A nonzero type only fills an empty channel slot, while type 0 always rebinds the channel
		// to this endpoint.
		if (message.type != 0) {
			if (!connection.hasChannel(channel)) {
				connection.setChannel(channel, endpoint);
				endpoint.setHostedConnection(connection);
			}
		} else {
			connection.setChannel(channel, endpoint);
			System.out.println("SET HOSTED CONNECTION FOR CHANNEL: " + channel + "   " + connection);
			endpoint.setHostedConnection(connection);
		}
		// Echoes the registration back on the same channel as an acknowledgement.
		connection.send(channel, message);
	}

	public void onClientConnectCompleted(HostedConnection connection, int id) {
		try {
			System.out.println("registerClientChannel isComplete");
			// Two-argument remove only drops the entry if it still maps to this connection.
			pendingConnections.remove(id, connection);
			uuidConnections.put(connection.getUUID(), connection);
			connections.put(connection.getId(), connection);
			System.out.println("Endpoints length: " + connection.getEndpoints().length);
			for (Endpoint point : connection.getEndpoints()) {
				endpointConnections.put(point, connection);
				// Endpoints are marked ready only after they are reachable through
				// endpointConnections.
				point.setReady(true);
				System.out.println("register endpoint: " + point + " " + connection.getId());
			}

			for (ServerStateListener listener : stateListeners)
				listener.connectionAdded(this, connection);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "onClientConnectCompleted exception", ex);
			connection.closeConnection(true);
		}
	}	

	public void removeClient(Endpoint endpoint) {
		// A completed connection is found through its endpoint; the UUID mapping goes as soon as
		// any one endpoint is removed.
		HostedConnection connection = endpointConnections.get(endpoint);
		if (connection != null) {
			endpointConnections.remove(endpoint);
			uuidConnections.remove(connection.getUUID());
		} else {
			HostedConnection epConnection = endpoint.getHostedConnection();
			if (epConnection == null)
				return;
			// Otherwise the endpoint may belong to a pending connection, reached through the
			// connection bound to the endpoint.
			connection = pendingConnections.get(epConnection.getId());
			if (connection == null)
				return;
		}

		removeClient(connection, endpoint.getId(), endpoint);
	}

	public synchronized void removeClient(HostedConnection connection, int endpointID, Endpoint endpoint) {
		if (connection == null) {
			logger.log(Level.WARNING, "No hosted connection found for endpoint {0}", endpointID);
			return;
		}

		// The channel is derived from the endpoint's kernel adapter, so only that channel's slot
		// is cleared.
		int channel = getChannel(endpoint.getKernel().getAdapter());
		connection.closeConnection(true);
		connection.removeChannel(channel);
		// The connection is forgotten, its id freed and listeners told only when its last endpoint
		// is gone.
		if (!connection.hasEndpoints()) {
			pendingConnections.remove(connection.getId(), connection);
			connections.remove(connection.getId());
			removeClientId(connection.getId());
			System.out.println("---------------------------");
			System.out.println("Client: " + connection.getId() + " removed");
			for (ServerStateListener listener : stateListeners)
				listener.connectionRemoved(this, connection);
		}
	}	

	/**
	 * Run as a task by the scheduled executor every two seconds, so its counters advance in
	 * seconds.
	 */
	private class PingThread extends Thread {

		private KernelAdapter adapter;

		private PingThread(final KernelAdapter adapter) {
			this.adapter = adapter;
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				for (HostedConnection connection : pendingConnections.values()) {
					// A pending connection is closed once the counter exceeds 30, i.e. on the 16th
					// run at 32 seconds.
					connection.connectionTimeout += 2;	
					if (connection.connectionTimeout > 30) {
                        connection.closeConnection(true);
						logger.log(Level.WARNING, "Client {0} connection timeout", connection.getId());
					}
				}

				for (HostedConnection connection : connections.values()) {
					if (connection.isReconnecting()) {
						connection.reconnectingTimer += 2;						
						// A reconnecting connection is closed once the counter exceeds 15, i.e. on
						// the 8th run at 16 seconds.
						if (connection.reconnectingTimer > 15) {
						    System.out.println("Reconnect Timer");
							connection.closeConnection(true);
						}
					}
					
					if (!connection.isDisconnecting()) {
						// Carries the current time and the connection's measured ping values so
						// both sides can update latency.
						ServerPingMessage message = new ServerPingMessage(System.currentTimeMillis(), 
								connection.getServerClientPing(), connection.getClientServerPing(), 
								connection.getPing());
						
						connection.send(CHANNEL_UDP, message);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
