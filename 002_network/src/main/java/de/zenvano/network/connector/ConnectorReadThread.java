/*
 * A daemon thread pulls raw bytes from a connector, feeds them to a MessageProtocol and hands each
 * decoded message to the adapter's dispatch. open must be called once and must come after
 * construction, because it starts the thread and Thread.start cannot be called twice. TCP keeps
 * one protocol across reads, so a message split over several reads can be joined. UDP decodes each
 * datagram with a fresh protocol, and a datagram is logged and skipped when addBuffer returns 0.
 * close only clears the flag, so the loop ends after the current read returns.
 */
package de.zenvano.network.connector;

import de.zenvano.network.Network;
import de.zenvano.network.base.MessageProtocol;
import de.zenvano.network.message.Message;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectorReadThread extends Thread {

	private ConnectorAdapter adapter;
	private Connector connector;
	protected AtomicBoolean active = new AtomicBoolean(false);
	private MessageProtocol messageProtocol;
	private byte[] readArray;
	private static final Logger logger = Logger.getLogger(ConnectorReadThread.class.getName());

	public ConnectorReadThread(ConnectorAdapter adapter, Connector connector) {
		this.adapter = adapter;
		this.connector = connector;
		this.setDaemon(true);
		// The adapter's type and port must already be set here, as the ConnectorAdapter
		// constructor does before it builds this thread.
		this.setName("ConnectorReadThread Type:" + this.adapter.getType().name() + " Port:" + this.adapter.getPort());

		this.messageProtocol = new MessageProtocol();

	}

	public void open() {

		// TCP reads up to 8192 bytes per call into a reused array. UDP datagrams are read into a
		// fresh array of readArray's size each time, large enough for any datagram.
		if (this.adapter.getType() == Network.ChannelType.TCP)
			this.readArray = new byte[8192];
		else
			this.readArray = new byte[65507];

		this.active.set(true);

		this.start();
	}

	public void close() {
		this.active.set(false);
	}

	private MessageProtocol getMessageProtocol() {
		if (this.adapter.isReliable())
			return this.messageProtocol;
		else
			return new MessageProtocol();
	}

	@Override
	public void run() {

		while (this.active.get()) {

			try {

				/** TCP keeps one protocol for the stream, UDP uses a fresh one per packet */
				MessageProtocol protocol = this.getMessageProtocol();

				ByteBuffer data;

				if (this.adapter.isReliable()) {
					int size = this.connector.read(this.readArray);

					if (size <= 0)
						continue;

					// The bytes are copied out so that the buffer given to the protocol does not
					// share readArray, which the next read overwrites.
					byte[] dataCopy = new byte[size];
					System.arraycopy(this.readArray, 0, dataCopy, 0, size);
					data = ByteBuffer.wrap(dataCopy);
				} else {
					// Each datagram gets its own array of the full datagram size, so it shares
					// nothing with earlier packets.
					byte[] dataCopy = new byte[this.readArray.length];
					int size = this.connector.read(dataCopy);

					if (size <= 0)
						continue;

					data = ByteBuffer.wrap(dataCopy, 0, size);
				}
				if (protocol.addBuffer(data) == 0 && !this.adapter.isReliable()) {
					logger.log(Level.SEVERE, "RawPacket (UDP) contained incomplete data: {0}",
							Arrays.toString(Arrays.copyOf(data.array(), data.limit())));
					continue;
				}

				Message m;

				while ((m = protocol.getMessage()) != null) {
					// Every message from one read reports that read's whole size. For example, a
					// 100-byte read holding two messages adds 200 to bytesReceive.
					this.adapter.dispatch(data.limit(), m);
				}

			} catch (Exception e) {
				e.printStackTrace();

				// errorcounter lives on the client and grows with each exception. It goes from 50
				// to 51 on the 51st exception, and that one disconnects the client.
				if (this.adapter.getClient() != null) {
					/** close connection when 50 errors happen during handling */
					if (++this.adapter.getClient().errorcounter > 50) {
						this.adapter.getClient().disconnect(false);
					}
				}

			}
		}

	}
}
