/*
 * Starts a listening MyEPRClientExtension on a free loopback port whose commander puts every
 * command it runs into a queue. Later instances then send OPEN DOC42 as a lorratec: URL and CLOSE
 * as a plain argument, and a raw socket sends SCAN. Each must reach the queue in that order as
 * split argument arrays.
 */
package telvetro.epr.basic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

import lorratec.entity.IEntityCommander;
import lorratec.generic.thisLorratecApplication;

/**
 * A second start of the viewer hands its command to the running one over the EPR socket,
 * which runs it on its commander; a "lorratec:" URL is split into command and arguments.
 */
class MyEPRClientExtensionTest {

	@Test
	void commandsOfALaterStartAreRunByTheListeningInstance() throws Exception {
		int port;
		// A free loopback port is found and released, then set as EPRPortNumber before any
		// instance starts, so both sides use it.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		thisLorratecApplication.setProperty("EPRPortNumber", String.valueOf(port));

		BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
		MyEPRClientExtension listening = new MyEPRClientExtension();
		// true shows this first instance kept its parameters and became the listener that the
		// later starts connect to.
		assertTrue(listening.handleStartUpParameters(new String[] { "PATIENT", "P23" }));
		listening.setEntityCommander(new IEntityCommander() {
			public JFrame getTheFrame() { return null; }
			public boolean minimizeBrowser() { return true; }
			public boolean maximizeBrowser() { return true; }
			// The commands arrive asynchronously, so each check polls this queue for up to 10
			// seconds instead of reading it at once.
			public boolean executeCommand(String[] command) { return received.add(command); }
			public boolean isEntityReady() { return true; }
			public void setEntityReady(boolean value) { }
			public void setCommandReceivedViaSocket(boolean value) { }
		});

		// false means this later start handed the command over instead of running it; the %20 in
		// the URL becomes the split between OPEN and DOC42.
		assertFalse(new MyEPRClientExtension().handleStartUpParameters(new String[] { "lorratec:OPEN%20DOC42" }));
		assertArrayEquals(new String[] { "OPEN", "DOC42" }, received.poll(10, TimeUnit.SECONDS));

		// the listening instance closes the connection once it has handled the request
		try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// Bounds each read so a listener that never answers fails the test after 10 seconds
			// instead of hanging it.
			client.setSoTimeout(10000);
			client.getOutputStream().write(new byte[] { 1, 0, 4, 'S', 'C', 'A', 'N' });
			// The reply is a single 0 byte, then end of stream (-1), because the listener closes
			// the connection.
			assertEquals(0, client.getInputStream().read());
			assertEquals(-1, client.getInputStream().read());
		}
		assertArrayEquals(new String[] { "SCAN" }, received.poll(10, TimeUnit.SECONDS));

		assertFalse(new MyEPRClientExtension().handleStartUpParameters(new String[] { "CLOSE" }));
		assertArrayEquals(new String[] { "CLOSE" }, received.poll(10, TimeUnit.SECONDS));
	}
}
