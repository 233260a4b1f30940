/*
 * Builds a throwaway installation under the temporary folder and runs TMRCommanderDICOMSender
 * against it. The setup has a send preset aimed at a loopback port that was just closed, a
 * generated key profile, and static and local configuration files. With user.dir pointed at that
 * folder, it saves one local JPEG document and hands the sender a commander whose headers list
 * only that document and whose deleteDocument only records its argument. The sender is fed the
 * commander, then the command, then RUN, and the recorded deletions must stay empty. user.dir is
 * restored whatever happens.
 */
package telvetro.entity.tmr;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.db.DocMM;
import lorratec.entity.tmr.TMRCommand;
import lorratec.entity.tmr.TMRCommander;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomSendPresetManager;
import lorratec.om.image.dicomStudy;
import lorratec.security.keyCreator.KeyCreator;
import lorratec.util.DocumentCreator;
import lorratec.util.DocumentImporter;
import lorratec.util.couple;

/**
 * EPR command EXTENSION DICOMSender: a document whose send fails (destination down) is not deleted from the
 * user's documents. Needs a display.
 */
class TMRCommanderDICOMSenderTest {

	@TempDir
	Path dir;
	@TempDir
	Path temp; // the files to send are named relative to user.dir (dir), and must not be under it

	@Test
	void aDocumentThatIsNotSentIsNotDeleted() throws Exception {
		// An assumption, not an assertion: without a display the test is reported as skipped
		// rather than failed.
		assumeFalse(GraphicsEnvironment.isHeadless());
		int closedPort;
		// Binding port 0 lets the system pick a free port; closing the socket straight away leaves
		// a port that normally has nothing listening, so the send to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Path cfg = Files.createDirectories(dir.resolve("cfg"));
		Path profiles = dir.resolve("profiles");
		Path presets = Files.createDirectories(dir.resolve("presets/dicomSend"));
		// The preset's file name and first line match defaultDicomDestination = DOWN in the local
		// configuration, so the sender's default destination is this preset aimed at the closed
		// port.
		Files.writeString(presets.resolve("DOWN.dicomSend"), "DOWN\n127.0.0.1\n" + closedPort + "\nTMR\nDOWN\nDOWN\n");
		// KeyCreator writes the entity profile and keys into profiles, which localProfilePath and
		// privateKeyPath name below; a false result stops the test before anything else is set up.
		assertTrue(new KeyCreator().process(new String[] { "-o" + profiles, "entity", "tmr", "tmr.hospital.fr", "tmr.hospital.fr", "127.0.0.1", "4019", "tmr" }));
		Files.writeString(dir.resolve("static.lorratec.cfg"), "globalName = tmr\nlocalCfgPath = " + cfg + "\nstandAlone = true\nuserInteractive = no\n");
		// localHeaderPath is dir, the folder under which document() saves the coded series, and
		// localTempPath is the separate temp folder.
		Files.writeString(cfg.resolve("tmr.lorratec.cfg"), "lorratecName = tmr.hospital.fr\nlocalProfilePath = " + profiles + "\nprivateKeyPath = " + profiles
				+ "\nforceUsingOldProfilesAndKeys = true\ncheckForEPRLink = yes\ndefaultDicomDestination = DOWN\nlocalTempPath = " + temp + "\nlocalHeaderPath = " + dir + "\nlocalToolPath = /usr/bin\ndicomStoreModule = storescu\n"
				+ "columnList = study.patient.name\nsubList = study.patient.id\ncolumnListOnePatient = study.modality\nsubListOnePatient = study.description\n"
				+ "columnWidthOnePatient = 80\ncolumnSortOnePatient = 1\ncolumnListSeveralPatients = study.patient.name\nsubListSeveralPatients = study.description\n"
				+ "columnWidthSeveralPatients = 80\ncolumnSortSeveralPatients = 1\ncolumnListExamsOnePatient = study.examindex\nsubListExamsOnePatient = study.examtype\n"
				+ "columnWidthExamsOnePatient = 80\ncolumnSortExamsOnePatient = 1\ncolumnListExamsSeveralPatients = study.patient.name\n"
				+ "subListExamsSeveralPatients = study.examtype\ncolumnWidthExamsSeveralPatients = 80\ncolumnSortExamsSeveralPatients = 1\n");
		String userDir = System.getProperty("user.dir");
		// The application is created only after this swap, so it starts from the files just
		// written; the old value is kept for the finally block so later tests in the same JVM see
		// the real working folder.
		System.setProperty("user.dir", dir.toString());
		try {
			new thisLorratecApplication();
			ExtensionManager.loadExtension("telvetro.om.image.OrthoWindow.OrthoWindowFactory", "telvetro.om.image.mpr.MprImageWindowFactory");
			// Refreshed with the parent of dicomSend so the DOWN preset written above is loaded
			// before the sender looks up its destination.
			DicomSendPresetManager.getPresetManager().refresh(dir.resolve("presets").toFile());
			DocMM doc = document();
			List<DocMM> deleted = new ArrayList<DocMM>();
			// The overrides keep the run on this one document: getHeaders always returns it,
			// deleteDocument only records it, and the mailbox and exit calls report success
			// without doing anything.
			TMRCommander commander = new TMRCommander(new TMRCommand(new String[] { "EXTENSION", "DICOMSender" })) {
				public boolean getMailbox() {
					return true;
				}

				public Vector getHeaders(boolean waitCurrentRefreshToComplete) {
					return new Vector<DocMM>(List.of(doc));
				}

				public boolean deleteDocument(DocMM d) {
					deleted.add(d);
					return true;
				}

				public boolean exitProgram() {
					return true;
				}
			};
			TMRCommanderDICOMSender sender = new TMRCommanderDICOMSender();
			// The second argument names what the first one is, so the calls go in the order
			// commander, command, then RUN, which carries no object.
			sender.execute(new couple(commander, new String[] { "TMRCommander" }));
			sender.execute(new couple(new TMRCommand(new String[] { "EXTENSION", "DICOMSender" }), new String[] { "TMRCommand" }));
			sender.execute(new couple(null, new String[] { "RUN" }));

			// The send to the closed port fails, so nothing may have been passed to
			// deleteDocument.
			assertTrue(deleted.isEmpty());
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}

	/** A document made from a JPEG image, as IMPORT_IMAGES makes one, and saved on this computer. */
	private DocMM document() throws Exception {
		File jpeg = dir.resolve("image.jpg").toFile();
		// A blank 64 by 64 RGB picture is enough to import; its content is never checked.
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		DocMM doc = DocumentImporter.importFilesJPG(new DocumentCreator().createANewDocument("tmr.hospital.fr.58"), new Vector<File>(List.of(jpeg)), null, false);
		dicomStudy series = (dicomStudy) doc.getFirstElement();
		// The coded version is generated before saveCoded is called on the same series.
		series.generateCodedVersion();
		series.saveCoded(dir.resolve("em").toString(), false); // in localHeaderPath: the document is local
		// Only the header is written here; the series itself was saved just above.
		doc.saveHeaderOnlyToDisk();
		return doc;
	}
}
