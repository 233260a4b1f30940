package telvetro.epr.basic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

import lorratec.entity.IEntityCommander;
import lorratec.generic.thisLorratecApplication;

/**
 * TMR-24: a second start of the viewer hands its command to the running one over the EPR socket,
 * which runs it on its commander; a "lorratec:" URL is split into command and arguments.
 */
class MyEPRClientExtensionTest {

	@Test
	void commandsOfALaterStartAreRunByTheListeningInstance() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		thisLorratecApplication.setProperty("EPRPortNumber", String.valueOf(port));

		BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
		MyEPRClientExtension listening = new MyEPRClientExtension();
		assertTrue(listening.handleStartUpParameters(new String[] { "PATIENT", "P23" }));
		listening.setEntityCommander(new IEntityCommander() {
			public JFrame getTheFrame() { return null; }
			public boolean minimizeBrowser() { return true; }
			public boolean maximizeBrowser() { return true; }
			public boolean executeCommand(String[] command) { return received.add(command); }
			public boolean isEntityReady() { return true; }
			public void setEntityReady(boolean value) { }
			public void setCommandReceivedViaSocket(boolean value) { }
		});

		assertFalse(new MyEPRClientExtension().handleStartUpParameters(new String[] { "lorratec:OPEN%20DOC42" }));
		assertArrayEquals(new String[] { "OPEN", "DOC42" }, received.poll(10, TimeUnit.SECONDS));

		assertFalse(new MyEPRClientExtension().handleStartUpParameters(new String[] { "CLOSE" }));
		assertArrayEquals(new String[] { "CLOSE" }, received.poll(10, TimeUnit.SECONDS));
	}
}
