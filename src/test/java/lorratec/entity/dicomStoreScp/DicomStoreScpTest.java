/*
 * Starts a single dicomStoreScp entity for the class on a free loopback port, storing into a
 * temporary dicom folder. Images built with dump2dcm are sent with storescu, and each must land in
 * that folder exactly once. The second test kills the storescp the entity started, sends again and
 * expects a new process id, which shows the entity started it again. Because the tests share the
 * entity, port and folder, each image carries its own UID.
 */
package lorratec.entity.dicomStoreScp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;

/**
 * DICOM import over the network as the store entity runs it: instantiate() builds the dcmtk storescp command from the
 * dicomStore template, run() starts it in dicomPath and starts it again whenever it ends; an image sent by a modality
 * must land in dicomPath, where the import takes it. One entity per VM: the tests share it.
 */
class DicomStoreScpTest {

	/**
	 * Static, so one folder serves every test of the class.
	 */
	@TempDir
	static Path tmp;
	private static Path dicomDir;
	private static int port;
	private static dicomStoreScp store;
	private static Thread entity;

	@BeforeAll
	static void startTheStoreEntity() throws Exception {
		// An assumption failing in @BeforeAll skips every test of the class.
		for (String tool : new String[] { "storescp", "storescu", "echoscu", "dump2dcm" }) {
			assumeTrue(new File("/usr/bin/" + tool).canExecute(), "dcmtk's " + tool + " is missing");
		}
		// Binding port 0 and closing the socket finds a port that is free only at that moment;
		// storescp binds it later.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		dicomDir = Files.createDirectory(tmp.resolve("dicom"));
		// These properties must all be set before instantiate reads them to build the storescp and
		// echoscu commands.
		thisLorratecApplication.setProperty("dicomStore", "/usr/bin/storescp -od {$dicompath$} {$storeScpPort$}");
		thisLorratecApplication.setProperty("dicomPath", dicomDir.toString());
		thisLorratecApplication.setProperty("storeScpPort", String.valueOf(port));
		thisLorratecApplication.setProperty("dicomEcho", "/usr/bin/echoscu -v {$storeScpHostname$} {$storeScpPort$}");
		thisLorratecApplication.setProperty("dicomEchoSuccessWord", "");
		// Gives all four the same value, 60.
		for (String gap : new String[] { "dicomEchoGap", "dicomEchoBootingGap", "dicomEchoTimeout", "maxBootDelay" }) {
			thisLorratecApplication.setProperty(gap, "60");
		}
		store = new dicomStoreScp();
		store.instantiate(new String[0]);
		entity = new Thread(store, "dicomStoreScp");
		// A daemon thread, so a stuck entity cannot block VM exit.
		entity.setDaemon(true);
		entity.start();
	}

	@AfterAll
	static void stopTheStoreEntity() throws InterruptedException {
		// store is null when an assumption skipped the setup before the entity was created.
		if (store != null) {
			store.stopEntity();
			// Waits up to 15 s for run() to return after stopEntity.
			entity.join(15000);
			assertFalse(entity.isAlive(), "the store entity did not stop");
		}
	}

	@Test
	void anImageSentToTheStoreScpArrivesInTheDicomFolder() throws Exception {
		send(image("1.2.826.0.1.3680043.9.7777.1.42"));
		assertReceived("1.2.826.0.1.3680043.9.7777.1.42");
	}

	@Test
	void aStoreScpThatDiesIsStartedAgain() throws Exception {
		send(image("1.2.826.0.1.3680043.9.7777.1.43"));
		// Throws NoSuchElementException if no live storescp is found.
		ProcessHandle first = storescp();
		first.destroyForcibly();
		// Waits up to 10 s for the process to end, so the next send cannot reach the dying one.
		first.onExit().get(10, TimeUnit.SECONDS);

		send(image("1.2.826.0.1.3680043.9.7777.1.44"));
		assertReceived("1.2.826.0.1.3680043.9.7777.1.44");
		// A different pid proves that a new storescp process was started.
		assertNotEquals(first.pid(), storescp().pid());
	}

	/** the storescp that the entity runs */
	private static ProcessHandle storescp() {
		// Picks a live descendant whose command line contains "storescp" and ends with " " + port,
		// the last argument of the dicomStore template.
		return ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains("storescp") && p.info().commandLine().get().endsWith(" " + port))
				.filter(ProcessHandle::isAlive).findFirst().orElseThrow();
	}

	/** Sends as a modality does; storescp takes a moment to listen, so the modality retries (bounded) */
	private static void send(Path image) throws Exception {
		Path log = tmp.resolve("storescu.log");
		// A single deadline of 15 s covers all attempts.
		long end = System.currentTimeMillis() + 15000;
		int exit;
		do {
			Process scu = new ProcessBuilder("/usr/bin/storescu", "-aec", "LORRATEC", "127.0.0.1", String.valueOf(port), image.toString())
					.redirectErrorStream(true).redirectOutput(log.toFile()).start();
			// Each attempt is bounded to 15 s; a hung storescu is killed and its exit is counted
			// as -1.
			if (!scu.waitFor(15, TimeUnit.SECONDS)) {
				scu.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
			}
			exit = scu.isAlive() ? -1 : scu.exitValue();
		} while (exit != 0 && entity.isAlive() && System.currentTimeMillis() < end && pause());
		assertEquals(0, exit, Files.readString(log));
	}

	private static void assertReceived(String uid) {
		// Received files are found by a name ending in the SOP instance UID. The folder listing is
		// shown if the count is wrong.
		File[] received = dicomDir.toFile().listFiles((dir, name) -> name.endsWith(uid));
		assertEquals(1, received.length, String.join(",", dicomDir.toFile().list()));
		// A Part 10 file starts with a 128-byte preamble and "DICM", 132 bytes in all, so a larger
		// file holds a data set.
		assertTrue(received[0].length() > 132);
	}

	private static boolean pause() throws InterruptedException {
		Thread.sleep(200);
		return true;
	}

	/** A Secondary Capture image as a modality sends it, made with dcmtk's dump2dcm */
	private static Path image(String uid) throws Exception {
		// Text in dump2dcm's format, one attribute per line; "=" names the SOP class by its dcmtk
		// dictionary name.
		Path dump = tmp.resolve(uid + ".dump");
		Files.writeString(dump, String.join("\n",
				"(0008,0016) UI =SecondaryCaptureImageStorage",
				"(0008,0018) UI [" + uid + "]",
				"(0008,0060) CS [OT]",
				"(0010,0010) PN [DOE^JOHN]",
				"(0010,0020) LO [PAT42]",
				"(0020,000d) UI [1.2.826.0.1.3680043.9.7777.1]",
				"(0020,000e) UI [1.2.826.0.1.3680043.9.7777.1.1]",
				""));
		Path image = tmp.resolve(uid + ".dcm");
		Process p = new ProcessBuilder("/usr/bin/dump2dcm", dump.toString(), image.toString()).redirectErrorStream(true)
				.redirectOutput(tmp.resolve("dump2dcm.log").toFile()).start();
		// On a timeout or non-zero exit, dump2dcm's log becomes the failure message.
		assertTrue(p.waitFor(15, TimeUnit.SECONDS) && p.exitValue() == 0, Files.readString(tmp.resolve("dump2dcm.log")));
		return image;
	}
}
