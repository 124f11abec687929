/*
 * Runs a standalone server for manual testing. It listens on TCP port 4255 by default, adds UDP on
 * 4256 and TCP on 4257, and prints each connection event through a state listener. It then ticks
 * the server once a second in an endless loop. Channels and the listener are set up before start,
 * because a started server refuses new channels and listeners. TestProgramsTest searches standard
 * output for the lines printed here.
 */
package de.zenvano.network.core;

import de.zenvano.network.core.message.listener.ServerStateListener;
import de.zenvano.network.server.core.AbstractServerChannel;
import de.zenvano.network.server.core.NetworkServer;

import java.net.InetSocketAddress;

/**
 * Manual test server for JIWNetworkTestClient that never exits. update receives tpf 1 to match the
 * one-second sleep.
 */
public class JIWNetworkTestServer {

	public static void main(String[] args) throws Exception {
		new JIWNetworkTestServer();
	}

	public JIWNetworkTestServer() throws InterruptedException {
		
		NetworkServer server = new NetworkServer("0.9.1.8_37", new InetSocketAddress(4255), 10);
		// Added channels take the indexes after the default TCP channel, so UDP becomes channel 1
		// and this TCP listener becomes channel 2.
		server.addChannel(Commons.ChannelType.UDP, 4256);
		server.addChannel(Commons.ChannelType.TCP, 4257);
		
		// Added before start, because addStateListener throws once the server is locked.
		server.addStateListener(new ServerStateHandler());
		
		server.start();
		
		// The loop has no exit, so main never returns and has to be run on a thread that does not
		// hold up the JVM.
		while(true){
			// Drives the server's timeouts, pings and keepalives once per loop.
			server.update(1);
			
			Thread.sleep(1000);
		}
		
	}

	/**
	 * Each callback prints one line with the event name and the connection id. TestProgramsTest
	 * matches the connected and disconnected lines for connection 1, so their wording has to stay
	 * as it is.
	 */
	public class ServerStateHandler implements ServerStateListener{

		@Override
		public void clientConnected(AbstractServer server, AbstractConnection connection) {
			System.out.println("clientConnected "+connection.getID());
		}

		@Override
		public void clientDisconnected(AbstractServer server, AbstractConnection connection) {
			System.out.println("clientDisconnected "+connection.getID());
		}

		@Override
		public void clientTimeout(AbstractServer server, AbstractConnection connection) {
			System.out.println("clientTimeout "+connection.getID());
		}

		@Override
		public void clientChannelLosingConnection(AbstractServer server, AbstractConnection connection, AbstractServerChannel channel) {
			// This line also names the port of the channel that lost its link.
			System.out.println("clientChannelLosingConnection "+connection.getID()+" port: "+channel.getPort());
		}

		@Override
		public void clientChangeState(AbstractServer server, AbstractConnection connection, AbstractConnection.ClientStates oldState, AbstractConnection.ClientStates newState) {
			System.out.println("[AbstractServer clientChangeState] Client:"+connection.getID()+" OldState:"+oldState+" NewState:"+newState);
		}

		@Override
		public void clientReconnected(AbstractServer server, AbstractConnection connection) {
			System.out.println("clientReconnected "+connection.getID());
		}
		
	}

}
