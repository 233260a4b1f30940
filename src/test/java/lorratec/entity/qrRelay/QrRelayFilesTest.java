/*
 * Runs dcmqrscp as the PACS and storescp as the move destination, each on its own free loopback
 * port, and stores one generated image in the PACS with storescu. QrRelayFiles then runs on a
 * relay file naming the study. The destination folder must hold exactly one file and the relay
 * file must be gone. Both peers are killed after each test.
 */
package lorratec.entity.qrRelay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.entity.tmrhe.QrInfo;
import lorratec.generic.thisLorratecApplication;

/**
 * A relay file naming a study makes movescu move it from the PACS (dcmtk's dcmqrscp) to the move destination
 * (dcmtk's storescp) once, movescu's -v log on stderr being no failure to retry; the relay file is then deleted.
 */
class QrRelayFilesTest {

	/**
	 * The image's series and instance UIDs are built by appending ".1" and ".1.1" to this study
	 * UID.
	 */
	private static final String STUDY = "1.2.826.0.1.3680043.9.7777.25.9";

	@TempDir
	Path tmp;
	private Process pacs;
	private Process destination;

	@AfterEach
	void stopPeers() {
		// A peer is null when the test was skipped before starting it.
		for (Process p : new Process[] { pacs, destination }) {
			if (p != null) {
				p.destroyForcibly();
			}
		}
	}

	@Test
	void aRelayFileMovesItsStudyOnce() throws Exception {
		for (String tool : new String[] { "dcmqrscp", "storescp", "storescu", "movescu", "dump2dcm" }) {
			assumeTrue(new File("/usr/bin/" + tool).canExecute(), "dcmtk's " + tool + " is missing");
		}
		int pacsPort = freePort();
		int destinationPort = freePort();
		Path db = Files.createDirectories(tmp.resolve("db"));
		Path moved = Files.createDirectories(tmp.resolve("moved"));
		// The HostTable maps AE title STORE to the destination's port and QRRELAY to a third free
		// port on which nothing listens. The AETable gives AE PACS read-write storage in db.
		Path cfg = Files.writeString(tmp.resolve("dcmqrscp.cfg"), String.join("\n", "NetworkTCPPort = " + pacsPort,
				"MaxPDUSize = 16384", "MaxAssociations = 16", "HostTable BEGIN", "store = (STORE, 127.0.0.1, " + destinationPort + ")",
				"relay = (QRRELAY, 127.0.0.1, " + freePort() + ")", "HostTable END", "VendorTable BEGIN", "VendorTable END", "AETable BEGIN",
				"PACS " + db + " RW (10, 64mb) ANY", "AETable END", ""));
		pacs = new ProcessBuilder("/usr/bin/dcmqrscp", "-c", cfg.toString()).redirectErrorStream(true).redirectOutput(tmp.resolve("pacs.log").toFile()).start();
		// With +uf storescp gives each received file a unique name, so a second move of the study
		// would leave a second file.
		destination = new ProcessBuilder("/usr/bin/storescp", "+uf", "-od", moved.toString(), String.valueOf(destinationPort)).redirectErrorStream(true)
				.redirectOutput(tmp.resolve("storescp.log").toFile()).start();
		Path dump = Files.writeString(tmp.resolve("image.dump"), String.join("\n", "(0008,0016) UI =SecondaryCaptureImageStorage",
				"(0008,0018) UI [" + STUDY + ".1.1]", "(0008,0060) CS [OT]", "(0010,0010) PN [DOE^JOHN]", "(0010,0020) LO [PAT9]",
				"(0020,000d) UI [" + STUDY + "]", "(0020,000e) UI [" + STUDY + ".1]", ""));
		assertEquals(0, run("/usr/bin/dump2dcm", dump.toString(), tmp.resolve("image.dcm").toString()));
		// dcmqrscp takes a moment to listen, so storescu is retried every 200 ms, and the test
		// fails after 15 s.
		long end = System.currentTimeMillis() + 15000;
		while (run("/usr/bin/storescu", "-aec", "PACS", "127.0.0.1", String.valueOf(pacsPort), tmp.resolve("image.dcm").toString()) != 0) {
			assertTrue(System.currentTimeMillis() < end, "the PACS does not take the image");
			Thread.sleep(200);
		}

		// These must be set before setMovescuCommand builds the movescu command from them and from
		// the QrInfo.
		thisLorratecApplication.setProperty("localToolPath", "/usr/bin");
		thisLorratecApplication.setProperty("QRModuleMove", "movescu");
		QrRelayFiles.setMovescuCommand(new QrInfo("127.0.0.1", String.valueOf(pacsPort), "QRRELAY", "PACS", "STORE", "PACS"));
		Path relay = Files.writeString(tmp.resolve("study.qr"), "STUDY_UID=" + STUDY + "\n");
		// run() is called on this thread, so the asserts below see the relay fully processed.
		new QrRelayFiles(relay.toString()).run();

		// unique file names: each move of the study gives a file
		assertEquals(1, moved.toFile().list().length, Files.readString(tmp.resolve("pacs.log")));
		assertFalse(Files.exists(relay));
	}

	/**
	 * Each call rewrites tool.log. exitValue is read only after waitFor succeeded, so a hung tool
	 * fails the assert instead.
	 */
	private int run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(tmp.resolve("tool.log").toFile()).start();
		assertTrue(p.waitFor(15, TimeUnit.SECONDS), String.join(" ", command));
		return p.exitValue();
	}

	/**
	 * The port is free only when checked; the peer binds it later.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return free.getLocalPort();
		}
	}
}
