/*
 * Runs the worklist query against real dcmtk tools. Each test first sets the application
 * properties (tool path, query module, issuers, temp folder) and is skipped when findscu, wlmscpfs
 * or dump2dcm is missing. One test builds a two-entry worklist database with dump2dcm, starts
 * wlmscpfs on a free loopback port, waits until it accepts connections, queries by patient name
 * and checks the single match field by field. The other queries a port where nothing listens. Both
 * require that the query leaves nothing in localTempPath.
 */
package lorratec.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.db.identifier.IssuerManager;
import lorratec.entity.tmrhe.QrInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.worklist.WkObject;

/**
 * The modality worklist query: queryWorklist runs dcmtk's findscu (named by QRModule in localToolPath) against the
 * worklist server of the preset and turns each response into a WkObject.
 */
class QueryRetrieveSCUTest {

	/**
	 * JUnit creates a fresh directory for each test and deletes it afterwards.
	 */
	@TempDir
	Path tmp;
	/**
	 * Set as localTempPath. Each test checks that this folder is empty after the query.
	 */
	private Path temp;

	@BeforeEach
	void configure() throws Exception {
		// Each tool is looked for in /usr/bin, and the test is skipped rather than failed when one
		// is missing.
		for (String tool : new String[] { "findscu", "wlmscpfs", "dump2dcm" }) {
			assumeTrue(new File("/usr/bin/" + tool).canExecute(), "dcmtk's " + tool + " is missing");
		}
		// A separate subfolder, so that other files in tmp (dumps, logs, the database) do not
		// count as leftovers.
		temp = Files.createDirectory(tmp.resolve("temp"));
		// the worklist query runs in the reader (tmr), where the headers are read down into the sequences
		thisLorratecApplication.setProperty("globalName", "tmr");
		// findscu is found as QRModule inside localToolPath.
		thisLorratecApplication.setProperty("localToolPath", "/usr/bin");
		thisLorratecApplication.setProperty("QRModule", "findscu");
		// the patient id issuers every program is configured with (a response without issuer takes the local one)
		thisLorratecApplication.setProperty(IssuerManager.ID_ISSUERS_PROPERTY_NAME, "Hospital,HOSP,1.2.826.0.1.3680043.9.7777.9.1;Global,GLOB,1.2.826.0.1.3680043.9.7777.9.2;Temp,TMP,1.2.826.0.1.3680043.9.7777.9.3");
		// The local, global and temporary issuer OIDs are each one of the three issuers listed
		// just above.
		thisLorratecApplication.setProperty(IssuerManager.LOCAL_OID_PROPERTY_NAME, "1.2.826.0.1.3680043.9.7777.9.1");
		thisLorratecApplication.setProperty(IssuerManager.GLOBAL_OID_PROPERTY_NAME, "1.2.826.0.1.3680043.9.7777.9.2");
		thisLorratecApplication.setProperty(IssuerManager.TEMP_OID_PROPERTY_NAME, "1.2.826.0.1.3680043.9.7777.9.3");
		thisLorratecApplication.setProperty("localTempPath", temp.toString());
	}

	@Test
	void worklistQueryReturnsTheMatchingScheduledExams() throws Exception {
		// wlmscpfs looks up the called AE title as a subfolder of its database path, which is why
		// the folder is named WORKLIST, the same name passed in QrInfo. The lockfile is needed by
		// wlmscpfs in that folder.
		Path db = Files.createDirectories(tmp.resolve("wlistdb/WORKLIST"));
		Files.createFile(db.resolve("lockfile"));
		// Two exams for different patients, so the name criterion has something to filter out.
		worklist(tmp, db.resolve("exam1.wl"), "DOE^JOHN", "PAT42", "ACC001", "CT");
		worklist(tmp, db.resolve("exam2.wl"), "SMITH^ANN", "PAT43", "ACC002", "MR");
		int port = freePort();
		// -dfp points wlmscpfs at the database root. Its output goes to a log that is shown when
		// the count assertion fails.
		Process server = new ProcessBuilder("/usr/bin/wlmscpfs", "-dfp", tmp.resolve("wlistdb").toString(), String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(tmp.resolve("wlmscpfs.log").toFile()).start();
		try {
			waitListening(server, port);
			WkObject criteria = new WkObject();
			// Only the patient name is set, and only the DOE^JOHN entry is expected back.
			criteria.setPatientName("DOE");

			List<WkObject> found = QueryRetrieveSCU.queryWorklist(criteria, new QrInfo("127.0.0.1", String.valueOf(port), "LORRATEC", "WORKLIST", "", "worklist"), null);

			// The server log is the assertion message, so a failed match shows what wlmscpfs
			// received.
			assertEquals(1, found.size(), Files.readString(tmp.resolve("wlmscpfs.log")));
			WkObject exam = found.get(0);
			// Text values are trimmed so that padding in the response does not matter.
			assertEquals("DOE^JOHN", exam.getPatientName().trim());
			assertEquals("PAT42", exam.getPatientId());
			assertEquals("ACC001", exam.getAccessionNumber().trim());
			assertEquals("CT", exam.getModality().trim());
			// CT01 comes from the scheduled station AE in the step sequence that worklist() writes
			// as modality + "01".
			assertEquals("CT01", exam.getExamStationAET().trim());
			// The study date is the scheduled step start date written in the entry, not the
			// patient's birth date.
			assertEquals("20260102", exam.getDicomStudyDate());
			assertEquals("CT HEAD", exam.getDescription().trim());
			assertEquals(0, temp.toFile().list().length, "query folder left behind");
		} finally {
			// The server is stopped even when an assertion fails. It gets 10 seconds to exit
			// before being killed.
			server.destroy();
			if (!server.waitFor(10, TimeUnit.SECONDS)) {
				server.destroyForcibly();
			}
		}
	}

	@Test
	void anUnreachableWorklistServerIsAnErrorNotAnEmptyWorklist() throws Exception {
		// The port was free when taken and nothing is started on it, so the connection fails.
		QrInfo nobody = new QrInfo("127.0.0.1", String.valueOf(freePort()), "LORRATEC", "WORKLIST", "", "worklist");

		// A failed connection must raise IOException, so callers can tell it apart from an empty
		// worklist.
		assertThrows(IOException.class, () -> QueryRetrieveSCU.queryWorklist(new WkObject(), nobody, null));
		assertEquals(0, temp.toFile().list().length, "query folder left behind");
	}

	/**
	 * Port 0 lets the system pick a free loopback port. The socket is closed on return so the port
	 * can be used again.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return free.getLocalPort();
		}
	}

	/** wlmscpfs takes a moment to listen: waits (bounded) */
	private static void waitListening(Process server, int port) throws Exception {
		// Gives the server at most 10 seconds to accept a connection.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// A successful connection means the server is listening; the socket is closed at once.
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (java.net.ConnectException e) {
				// Gives up immediately if the server process has exited, rather than waiting for
				// the deadline.
				if (!server.isAlive() || System.currentTimeMillis() > end) {
					throw e;
				}
				// Polls every 50 ms between connection attempts.
				Thread.sleep(50);
			}
		}
	}

	/** A worklist entry file, made with dcmtk's dump2dcm */
	private static void worklist(Path tmp, Path file, String name, String id, String accession, String modality) throws Exception {
		// Writes dump2dcm's text form of the entry next to the output file. id.substring(3) drops
		// the first three characters, so "PAT42" gives the suffix "42" for the study UID, the step
		// id and the procedure id.
		Path dump = tmp.resolve(file.getFileName() + ".dump");
		Files.writeString(dump, String.join("\n",
				"(0008,0005) CS [ISO_IR 100]",
				"(0008,0050) SH [" + accession + "]",
				"(0010,0010) PN [" + name + "]",
				"(0010,0020) LO [" + id + "]",
				"(0010,0030) DA [19700101]",
				"(0010,0040) CS [M]",
				"(0020,000d) UI [1.2.826.0.1.3680043.9.7777.2." + id.substring(3) + "]",
				"(0032,1060) LO [" + modality + " HEAD]",
				"(0040,0100) SQ (Sequence with undefined length #=1)",
				"  (fffe,e000) na (Item with undefined length #=7)",
				"    (0008,0060) CS [" + modality + "]",
				"    (0040,0001) AE [" + modality + "01]",
				"    (0040,0002) DA [20260102]",
				"    (0040,0003) TM [093000]",
				"    (0040,0006) PN [WHO^DR]",
				"    (0040,0007) LO [" + modality + " HEAD]",
				"    (0040,0009) SH [SPS" + id.substring(3) + "]",
				"  (fffe,e00d) na (ItemDelimitationItem)",
				"(fffe,e0dd) na (SequenceDelimitationItem)",
				"(0040,1001) SH [RP" + id.substring(3) + "]",
				""));
		// dump2dcm turns the text dump into a DICOM file. Its output goes to a log.
		Process p = new ProcessBuilder("/usr/bin/dump2dcm", dump.toString(), file.toString()).redirectErrorStream(true)
				.redirectOutput(tmp.resolve("dump2dcm.log").toFile()).start();
		// dump2dcm must exit with 0 within 15 seconds; otherwise its log becomes the failure
		// message.
		assertTrue(p.waitFor(15, TimeUnit.SECONDS) && p.exitValue() == 0, Files.readString(tmp.resolve("dump2dcm.log")));
	}
}
