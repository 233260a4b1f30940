/*
 * Builds a tmwkl installation in a temporary folder from the shipped reader and CT1 client files
 * plus written configuration, drops three HL7 orders into the RIS folder and starts the entity on
 * a daemon thread. Once the orders have moved into the worklists folder, it waits four seconds and
 * then places a worklist query for CT1 in the requests folder. It then waits for the ".end" marker
 * and reads the numbered answer files. Only orders 1 and 3, the CT ones, must be answered. waitFor
 * polls every 200 ms and fails after thirty seconds.
 */
package lorratec.entity.tmwkl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.entity.EntityLauncher;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;

/**
 * tmwkl as its user starts it: RIS files dropped in originalWkFolder are moved to txtPath and imported
 * (moveBeforeHandle), and a worklist request file that the worklist SCP writes in localServiceClassMessagePath is
 * answered with the items of the calling AET's modality, then ".end". The request comes after several
 * scans, which must keep the imported worklists.
 */
class TmwklWorklistTest {

	/**
	 * %1$s is the order number, repeated in the message, patient, order and accession ids (ACC1
	 * for order 1); %2$s is the modality, placed in the last OBR field.
	 */
	private static final String ORDER = "MSH|^~\\&|RIS|HOSP|LORRATEC|TMWKL|202601011200||ORM^O01|M%1$s|P|2.5\r"
			+ "PID|||PAT%1$s^^^HOSP||DOE^P%1$s||19700101|M\r"
			+ "ORC|NW|O%1$s\r"
			+ "OBR|1|O%1$s|ACC%1$s|CODE^Exam|||202601011300|||||||||^SMITH^ANNA|||||ROOM|||%2$s\r";

	@Test
	void importsRisFilesAndAnswersTheWorklistRequestOfAClient(@TempDir Path dir) throws Exception {
		Path cfg = Files.createDirectories(dir.resolve("cfg/clients"));
		Path shipped = Path.of("entity/tmwkl/cfg");
		Files.copy(shipped.resolve("worklistReader.xml"), dir.resolve("cfg/worklistReader.xml"));
		Files.copy(shipped.resolve("clients/CT1.worklistClient.xml"), cfg.resolve("CT1.worklistClient.xml"));
		Path ris = Files.createDirectories(dir.resolve("ris"));
		Path requests = Files.createDirectories(dir.resolve("requests"));
		Files.createDirectories(dir.resolve("worklists"));
		Files.writeString(dir.resolve("static.lorratec.cfg"), "globalName = tmwkl\nlocalCfgPath = " + dir.resolve("cfg")
				+ "\nstandAlone = true\nuserInteractive = no\n");
		Files.writeString(dir.resolve("cfg/tmwkl.lorratec.cfg"), "version = tmwkl.4.98.0\nlorratecName = tmwkl.site.country\n"
				+ "persons.id.issuers = Local,HOSP,1.2.3.1;Global,GLOB,1.2.3.2;Temp,TEMP,1.2.3.3\n"
				+ "identification.patient.id.issuer.local.oid = 1.2.3.1\nidentification.patient.id.issuer.global.oid = 1.2.3.2\n"
				+ "identification.patient.id.issuer.temp.oid = 1.2.3.3\nlocalTempPath = " + dir.resolve("temp") + "\n"
				+ "originalWkFolder = " + ris + "\ntxtPath = " + dir.resolve("worklists") + "\nmoveBeforeHandle = yes\n"
				+ "timeBetweenCheck = 1\ninstancePort = 0\n");
		Files.writeString(dir.resolve("cfg/dicomService.lorratec.cfg"), "localServiceClassMessagePath = " + requests + "\n");
		Files.writeString(dir.resolve("cfg/worklist.lorratec.cfg"), "wkReaderType = hl7\nwkReaderFormat = RIS_ORM\nwkFileEncoding = ISO-8859-1\n");
		Files.writeString(ris.resolve("order1.hl7"), String.format(ORDER, "1", "CT"));
		Files.writeString(ris.resolve("order2.hl7"), String.format(ORDER, "2", "MR"));
		Files.writeString(ris.resolve("order3.hl7"), String.format(ORDER, "3", "CT"));

		// static.lorratec.cfg was written in dir, and this makes dir the folder the entity starts
		// from.
		System.setProperty("user.dir", dir.toString());
		// Daemon, so the entity's thread does not keep the JVM alive after the test ends.
		Thread entity = new Thread(() -> EntityLauncher.start(new String[0]), "tmwkl");
		entity.setDaemon(true);
		entity.start();
		// order3.hl7 is the last order written, and an empty RIS folder shows that every order was
		// moved.
		waitFor(() -> Files.exists(dir.resolve("worklists/order3.hl7")) && isEmpty(ris));
		// a few scans of the worklist manager (one a second) before the request
		Thread.sleep(4000);

		File request = requests.resolve("WKFIND1.dcm").toFile();
		dicomHeader keys = new dicomHeader();
		keys.addTextTLV(0x80042, "CT1");
		// Empty values are return keys in a DICOM query; the accession number 0x80050 is read from
		// the answers below.
		keys.addTextTLV(0x80050, "");
		keys.addTextTLV(0x100010, "");
		// Written under a .tmp name and then renamed, so the request file appears whole at once
		// and is never read while half written.
		File written = requests.resolve("WKFIND1.tmp").toFile();
		try (FileOutputStream out = new FileOutputStream(written)) {
			keys.writeToDicomFile(out, 1, 0, true);
		}
		assertTrue(written.renameTo(request));
		waitFor(() -> new File(request.getPath() + ".end").exists());

		List<String> accessionNumbers = new ArrayList<>();
		// The answers are numbered from 0, and reading stops at the first missing index; two
		// matches give WKFIND1.dcm.0 and WKFIND1.dcm.1.
		for (int i = 0; new File(request.getPath() + "." + i).exists(); i++) {
			accessionNumbers.add(new dicomFileManager(request.getPath() + "." + i).getDicomHeader().findATLV(0x80050).getString().trim());
		}
		// Sorted so that the check does not depend on the order in which the answers were
		// numbered.
		accessionNumbers.sort(null);
		assertEquals(List.of("ACC1", "ACC3"), accessionNumbers);
	}

	private static boolean isEmpty(Path folder) {
		// list returns null when the folder cannot be read, and that counts as not empty, so
		// waitFor keeps polling.
		String[] files = folder.toFile().list();
		return files != null && files.length == 0;
	}

	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			// Fails with "timed out" once the thirty seconds set above have passed and the
			// condition is still false.
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(200);
		}
	}
}
