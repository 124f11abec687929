/*
 * Carries a channel over one blocking TCP socket. start connects with a 7-second timeout and opens
 * the streams, read and write pass raw bytes, and failures reach the adapter through
 * connectorClose or connectorTimeout. reconnect runs a separate daemon thread that replaces the
 * socket and streams in place and then announces itself with a ChannelReconnectMessage. The
 * volatile flags are shared between the callers' threads and that thread.
 */
package de.zenvano.network.connector.tcp;

import de.zenvano.network.base.MessageProtocol;
import de.zenvano.network.connector.Connector;
import de.zenvano.network.message.ChannelReconnectMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class TcpConnector extends Connector {

	private InetAddress address;
	private int port;
	private Socket socket;
	private InputStream inputStream;
	private OutputStream outputStream;

	private SocketAddress remoteAddress;

	private AtomicBoolean connected = new AtomicBoolean(false);
	/**
	 * Counts consecutive read timeouts and is reset by any read that returns. Once it passes 15,
	 * every further timeout notifies the adapter.
	 */
	private int timeout = 0;

	/**
	 * reconnecting makes read and write return early while the socket is swapped. closing is set
	 * at end of stream so later reads stop. close is set by close() and ends a reconnect in
	 * progress.
	 */
	private volatile boolean reconnecting = false;
	private volatile boolean closing = false;
	private volatile boolean close = false;

	@Override
	public boolean start(InetAddress address, int port) {

		this.address = address;
		this.port = port;

		try {
			this.socket = new Socket();
			this.socket.connect(new InetSocketAddress(address, port), 7000);
			this.remoteAddress = this.socket.getRemoteSocketAddress();
			this.socket.setTcpNoDelay(true);

			this.inputStream = this.socket.getInputStream();
			this.outputStream = this.socket.getOutputStream();
			this.connected.set(true);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Each attempt uses a 1500 ms connect timeout, and each failure is followed by a one-second
	 * pause. Because tries is compared before it is incremented, failures 1 to 10 retry and the
	 * 11th gives up, so at most 11 attempts run.
	 */
	public void reconnect() {

		System.out.println("Client reconnect, port:" + port);

		this.reconnecting = true;

		Thread reconnectThread = new Thread("ReconnectThread_" + this.port) {

			public boolean active = true;
			public int tries = 0;

			@Override
			public void run() {

				while (this.active) {
					try {

						socket = new Socket();

						socket.connect(new InetSocketAddress(address, port), 1500);
						// After a close() during the attempt, the new socket is closed and the loop ends as below.
						if (close) {
							socket.close();
							throw new SocketException("Socket closed");
						}

						remoteAddress = socket.getRemoteSocketAddress();
						socket.setTcpNoDelay(true);

						inputStream = socket.getInputStream();
						outputStream = socket.getOutputStream();
						connected.set(true);

						// This message is written straight to the new stream because write() drops
						// data while reconnecting is true. The flag is cleared only after this
						// message is out.
						outputStream.write(MessageProtocol
								.messageToBuffer(new ChannelReconnectMessage(adapter.getClient().getId(), adapter.getClient().getUUID()),
										ByteBuffer.allocate(65535))
								.array());

						this.active = false;
						reconnecting = false;
						adapter.getClient().reconnect();
						System.out.println("RECONNECT DONE");
						break;

					} catch (Exception e) {

						// A close() during reconnection is reported as a plain disconnect, not as
						// an error.
						if (close) { // During reconnection
							this.active = false;
							reconnecting = false;
							adapter.connectorClose(null);
							return;
						}

						if (this.tries++ >= 10) {
							System.out.println("Unable to reconnect to server!");
							e.printStackTrace();

							adapter.connectorTimeout();
							adapter.connectorClose(new ReconnectException("Unable to reconnect to server: " + e.toString()));

							this.active = false;
							reconnecting = false;
							break;
						}

						try {
							System.out.println("retrying reconnect...");
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						}
					}
				}
			}
		};

		reconnectThread.setDaemon(true);
		reconnectThread.start();
	}

	public Socket getSocket() {
		return this.socket;
	}

	@Override
	public boolean isConnected() {
		if (this.socket == null)
			return false;
		return this.socket.isConnected();
	}

	@Override
	public void close() {

		this.close = true; // try to close active reconnect

		try {
			// close is raised first so that a running reconnect stops. The field is then nulled
			// before the old socket is closed, so read and write return early instead of using it.
			Socket temp = this.socket;
			try {
				this.socket = null;
				this.connected.set(false);

				System.out.println("Closing socket for: " + this.remoteAddress);
			} finally {
				if (temp != null)
					temp.close();
			}
		} catch (Exception e) {
			System.out.println("Error closing socket for: " + this.remoteAddress);
		}

	}

	@Override
	public boolean available() {
		return true;
	}

	@Override
	public void write(ByteBuffer data) {
		// Data is dropped silently when there is no socket, while a reconnect runs, or after end
		// of stream. Otherwise the whole backing array is written, whatever the buffer's position
		// and limit.
		if (this.socket == null || this.reconnecting || this.closing) {
			return;
		}
		try {
			this.outputStream.write(data.array());
		} catch (IOException e) {
			System.out.println("Error writing to connection: " + this.remoteAddress);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int read(byte[] store) {
		int count = 0;
		if (this.socket == null || this.reconnecting || this.closing) {
			return -1;
		}

		try {
			count = this.inputStream.read(store);
			this.timeout = 0;
			if (count >= 0) {
				return count;
			}

			// A negative count means end of stream. closing stops later reads, and the adapter is
			// told of a disconnect without an exception.
			System.out.println("TcpConnector gracefully closed");

			// Because this closing is graceful, we still have to close here to cleanup
			this.closing = true;
			this.adapter.connectorClose(null);

		} catch (SocketTimeoutException e) {

			this.timeout++;
			if (this.timeout > 15) {
				this.adapter.connectorTimeout();
				this.adapter.connectorClose(e);
			}

			return -1;
		} catch (SocketException e) {

			// A "socket closed" message, such as when close() shuts the socket under a blocked
			// read, counts as a normal disconnect.
			if (e.getMessage().equalsIgnoreCase("socket closed")) {
				this.adapter.connectorClose(null);
				return -1;
			}

			this.adapter.connectorClose(e);
			return -1;

		} catch (Exception e) {
			this.adapter.connectorClose(e);
			return -1;
		}

		return -1;
	}

	@Override
	public int getPort() {
		return this.socket.getPort();
	}

	/**
	 * Carries the reason passed to connectorClose when reconnecting gives up.
	 */
	public class ReconnectException extends Exception {

		public ReconnectException() {
			super();
		}

		public ReconnectException(String s) {
			super(s);
		}
	}
}
