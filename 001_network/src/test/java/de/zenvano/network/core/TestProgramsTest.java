/*
 * Runs the manual test server and test client through their main methods on daemon threads.
 * Standard output is copied into a buffer and watched until both ends have printed a connect and a
 * disconnect. The server main never returns, so the server keeps running on its thread after the
 * test.
 */
package de.zenvano.network.core;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import static de.zenvano.network.TestSupport.await;

/** Job 12 of part 001: the test server and test client as their mains run them. Ports 4255 to 4257. */
public class TestProgramsTest {

	/**
	 * Daemon threads do not keep the JVM alive, which matters because the server thread loops
	 * forever.
	 */
	private static Thread daemon(String name, Runnable main) {
		Thread thread = new Thread(main, name);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	@Test
	public void testClientConnectsToTestServerAndDisconnects() {
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		PrintStream original = System.out;
		// Each byte goes both to the buffer and to the real console, so the output stays visible
		// while the test reads it.
		System.setOut(new PrintStream(new OutputStream() {
			public synchronized void write(int b) {
				captured.write(b);
				original.write(b);
			}
		}, true));
		System.setProperty("jiw.host", "127.0.0.1");
		try {
			daemon("JIWNetworkTestServer", () -> {
				try {
					JIWNetworkTestServer.main(new String[0]);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			// The client is started only once the server's extra TCP channel on 4257 accepts
			// connections.
			await("server port", () -> {
				try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 4257)) {
					return true;
				} catch (java.io.IOException e) {
					return false;
				}
			});
			daemon("JIWNetworkTestClient", () -> {
				try {
					JIWNetworkTestClient.main(new String[0]);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			await("connect and disconnect", () -> {
				String out;
				synchronized (captured) {
					out = captured.toString();
				}
				// The client's disconnect line has to come after its connect line. The server side
				// is matched by its printed lines for connection 1.
				int connect = out.indexOf("onClientConnect");
				return connect >= 0 && out.indexOf("onClientDisconnect", connect) > 0
						&& out.contains("clientConnected 1") && out.contains("clientDisconnected 1");
			});
		} finally {
			// Restores the console and clears the property even when the wait fails.
			System.setOut(original);
			System.clearProperty("jiw.host");
		}
	}
}
