/*
 * Manual test that creates a client, registers a state listener, connects to a host on port 4255
 * and then ticks the client once per second forever, printing every state event. The listener
 * disconnects as soon as the connection is reported, so a run exercises connect, the state changes
 * and disconnect.
 */
package de.zenvano.network.core;

import de.zenvano.network.client.core.NetworkClient;
import de.zenvano.network.core.message.listener.ClientStateListener;

public class JIWNetworkTestClient {

	public static void main(String[] args) throws Exception {
		new JIWNetworkTestClient();
	}

	public JIWNetworkTestClient() throws InterruptedException {
		
		NetworkClient client = new NetworkClient("0.9.1.8_37", 10);
		
		// Registered before connect, because adding a state listener after the client locks throws
		// Error.
		client.addStateListener(new ClientStateHandler());
		
		// The host can be set with -Djiw.host=..., e.g. 127.0.0.1 for a server on this machine.
		client.connect(System.getProperty("jiw.host", "203.0.113.10"), 4255);
		
		new NetworkClient("10.0", 10);
		
		
		int count = 0;
		while(true){
			// Passing tpf 1 with a one-second sleep keeps the reported tick time roughly equal to
			// real time.
			client.update(1);
			
			Thread.sleep(1000);
			count++;
			
			if(count > 10){
			}
		}
		
	}

	public class ClientStateHandler implements ClientStateListener{

		@Override
		public void onClientConnect(AbstractClient client) {
			System.out.println("onClientConnect");
			// Disconnects immediately on connect, so the callbacks that follow trace the shutdown
			// path.
			client.disconnect(); 
		}

		@Override
		public void onClientDisconnect(AbstractClient client) {
			System.out.println("onClientDisconnect");
		}

		@Override
		public void onClientKick(AbstractClient client, String reason) {
			System.out.println("onClientKick "+reason);
		}

		@Override
		public void onClientLosingConnection(AbstractClient client, int port) {
			System.out.println("onClientLosingConnection");
			
		}

		@Override
		public void onClientTimeout(AbstractClient client) {
			System.out.println("onClientTimeout");
			
		}

		@Override
		public void onClientConnectError(AbstractClient client) {
			System.out.println("onClientConnectError");
		}

		@Override
		public void onClientError(AbstractClient client, Exception exception) {
			System.out.println("onClientError");
			
		}

		@Override
		public void onClientChangeState(AbstractClient client, AbstractClient.ClientStates oldState, AbstractClient.ClientStates newState) {
			System.out.println("[AbstractClient onClientChangeState] OldState:"+oldState+" NewState:"+newState);
		}

		@Override
		public void onClientReconnected(AbstractClient client) {
			System.out.println("onClientReconnected");
		}
		
	}

}
