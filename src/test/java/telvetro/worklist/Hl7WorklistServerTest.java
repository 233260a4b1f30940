/*
 * Drives Hl7WorklistServer end to end over a loopback MLLP socket with HAPI. One test sends an ORM
 * order and expects an AA acknowledgement plus one .wkl file holding the order. The other test
 * makes the write fail and expects AE. Settings go in through thisLorratecApplication properties
 * before the server is made. Each test first picks a free port and, in finally, stops the server
 * on that port through Hl7ServerFactory.
 */
package telvetro.worklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ca.uhn.hl7v2.app.Connection;
import ca.uhn.hl7v2.llp.MinLowerLayerProtocol;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import lorratec.generic.thisLorratecApplication;
import telvetro.worklist.ihe.Hl7ServerFactory;

/**
 * The HL7 worklist as WorklistListener starts it: Hl7WorklistServer opens the Hl7Server (MLLP) on hl7Port, acknowledges
 * each order and writes it as a .wkl file into hl7Folder for the worklist readers.
 */
class Hl7WorklistServerTest {

	/**
	 * Segments are separated by \r, as HL7 pipe encoding requires. MSG0001 is the control id the
	 * ACK must echo in MSA-2. ORC|NW|ORD1 and DOE^JOHN are what the saved file is checked for.
	 */
	private static final String ORDER = "MSH|^~\\&|RIS|HOSP|LORRATEC|TMAA|20260101120000||ORM^O01|MSG0001|P|2.5\r"
			+ "PID|||PAT42^^^HOSP||DOE^JOHN||19700101|M\r"
			+ "ORC|NW|ORD1\r"
			+ "OBR|1|ORD1||CT^CT HEAD|||||||||||||||PROC1\r";

	@Test
	void anOrderIsAcknowledgedAndWrittenToTheWorklistFolder(@TempDir Path folder) throws Exception {
		int port;
		// Port 0 lets the system choose a free port. The socket is closed at once so the server
		// can bind that port.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		thisLorratecApplication.setProperty("hl7Port", String.valueOf(port));
		thisLorratecApplication.setProperty("hl7Folder", folder.toString());
		thisLorratecApplication.setProperty("txtPath", folder.toString());

		// Starts the server with the properties just set. The returned instance is not needed.
		Hl7WorklistServer.getInstance();
		Connection connection = null;
		try {
			Socket socket = connect(port);
			PipeParser parser = new PipeParser();
			connection = new Connection(parser, new MinLowerLayerProtocol(), socket);
			// Blocks until the ACK comes back. The .wkl file is looked for only after that, so the
			// test expects it to be written by then.
			Message ack = connection.getInitiator().sendAndReceive(parser.parse(ORDER));

			Terser terser = new Terser(ack);
			assertEquals("ACK", terser.get("/MSH-9-1"));
			assertEquals("AA", terser.get("/MSA-1"));
			assertEquals("MSG0001", terser.get("/MSA-2"));

			// Only .wkl files count, since txtPath points at the same folder.
			File[] written = folder.toFile().listFiles((dir, name) -> name.endsWith(".wkl"));
			assertEquals(1, written.length);
			String saved = Files.readString(written[0].toPath());
			assertTrue(saved.contains("ORC|NW|ORD1"), saved);
			assertTrue(saved.contains("DOE^JOHN"), saved);
		} finally {
			if (connection != null) {
				connection.close();
			}
			// Stops the server in finally even when an assertion fails, which frees the port.
			Hl7ServerFactory.getInstance().getHl7Server(port).stop();
		}
	}

	@Test
	void anOrderThatCannotBeWrittenIsNotAcknowledgedAsAccepted(@TempDir Path folder) throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		// A regular file where a folder is expected, so writing the .wkl file fails.
		String notAFolder = Files.createFile(folder.resolve("notAFolder")).toString();
		thisLorratecApplication.setProperty("hl7Port", String.valueOf(port));
		thisLorratecApplication.setProperty("hl7Folder", notAFolder);
		thisLorratecApplication.setProperty("txtPath", notAFolder);

		// a server of its own on this port: the instance of getInstance keeps the port it was made with
		Constructor<Hl7WorklistServer> constructor = Hl7WorklistServer.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		constructor.newInstance();
		Connection connection = null;
		try {
			PipeParser parser = new PipeParser();
			connection = new Connection(parser, new MinLowerLayerProtocol(), connect(port));
			Message ack = connection.getInitiator().sendAndReceive(parser.parse(ORDER));

			// AE is the HL7 acknowledgement code for an application error, as opposed to AA for
			// accepted.
			assertEquals("AE", new Terser(ack).get("/MSA-1"));
		} finally {
			if (connection != null) {
				connection.close();
			}
			Hl7ServerFactory.getInstance().getHl7Server(port).stop();
		}
	}

	/** The server is started in a thread of its own: waits (bounded) until it listens */
	private static Socket connect(int port) throws Exception {
		// Deadline of 10 s. Only a refused connection is retried, every 50 ms. Once past the
		// deadline, the last ConnectException is thrown.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				return new Socket(InetAddress.getLoopbackAddress(), port);
			} catch (java.net.ConnectException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}
}
