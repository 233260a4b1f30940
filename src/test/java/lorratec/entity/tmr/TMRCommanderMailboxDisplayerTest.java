/*
 * Sets up the same throwaway tmr installation as the connect test, builds a TMRCommander and
 * checks that its browser window starts hidden. A TMRCommanderMailboxDisplayer is then given an
 * ADVANCED_SEARCH command with -alwaysShow=list and two documents as new headers. Once the Swing
 * event queue has run the pending work, the browser must be visible. Only user.dir is restored in
 * finally; no session or user instance is set here.
 */
package lorratec.entity.tmr;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.Patient;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.security.keyCreator.KeyCreator;

/**
 * tmr driven by an EPR: the documents that ADVANCED_SEARCH lists are listed in the browser, which EPR
 * mode keeps hidden until then. Needs a display.
 */
class TMRCommanderMailboxDisplayerTest {

	@TempDir
	Path dir;

	@Test
	void aListOfAnAdvancedSearchShowsTheHiddenBrowser() throws Exception {
		// Skipped on a headless JVM, because the browser is a real window.
		assumeFalse(GraphicsEnvironment.isHeadless());
		Path cfg = Files.createDirectories(dir.resolve("cfg"));
		Path profiles = dir.resolve("profiles");
		// A false result from KeyCreator fails the test before the configuration is written.
		assertTrue(new KeyCreator().process(new String[] { "-o" + profiles, "entity", "tmr", "tmr.hospital.fr", "tmr.hospital.fr", "127.0.0.1", "4019", "tmr" }));
		Files.writeString(dir.resolve("static.lorratec.cfg"), "globalName = tmr\nlocalCfgPath = " + cfg + "\nstandAlone = true\nuserInteractive = no\n");
		Files.writeString(cfg.resolve("tmr.lorratec.cfg"), "lorratecName = tmr.hospital.fr\nlocalProfilePath = " + profiles + "\nprivateKeyPath = " + profiles
				+ "\nforceUsingOldProfilesAndKeys = true\ncheckForEPRLink = yes\n"
				+ "columnList = study.patient.name\nsubList = study.patient.id\ncolumnListOnePatient = study.modality\nsubListOnePatient = study.description\n"
				+ "columnWidthOnePatient = 80\ncolumnSortOnePatient = 1\ncolumnListSeveralPatients = study.patient.name\nsubListSeveralPatients = study.description\n"
				+ "columnWidthSeveralPatients = 80\ncolumnSortSeveralPatients = 1\ncolumnListExamsOnePatient = study.examindex\nsubListExamsOnePatient = study.examtype\n"
				+ "columnWidthExamsOnePatient = 80\ncolumnSortExamsOnePatient = 1\ncolumnListExamsSeveralPatients = study.patient.name\n"
				+ "subListExamsSeveralPatients = study.examtype\ncolumnWidthExamsSeveralPatients = 80\ncolumnSortExamsSeveralPatients = 1\n");
		String userDir = System.getProperty("user.dir");
		// The old user.dir is kept so finally can put it back after the application is built from
		// dir.
		System.setProperty("user.dir", dir.toString());
		try {
			new thisLorratecApplication();
			ExtensionManager.loadExtension("telvetro.om.image.OrthoWindow.OrthoWindowFactory", "telvetro.om.image.mpr.MprImageWindowFactory");
			TMRCommander commander = new TMRCommander(new TMRCommand(new String[0]));
			// The commander's GUI is cast to TMRCommanderGUI, the window whose visibility is
			// checked before and after.
			TMRCommander.TMRCommanderGUI browser = (TMRCommander.TMRCommanderGUI) commander.getTheGUI();
			assertFalse(browser.isVisible());

			// Both documents' patient names begin with EPRB, the value in the search criterion;
			// null is passed as the second argument to onNewHeadersAvailable.
			new TMRCommanderMailboxDisplayer(commander, browser, new TMRCommand(new String[] { "-alwaysShow=list", "ADVANCED_SEARCH", "study.patient.name=EPRB" }))
					.onNewHeadersAvailable(List.of(document("1", "EPRB^ALPHA"), document("2", "EPRB^BETA")), null);
			// invokeAndWait with an empty task returns only after every event queued before it, so
			// any showing posted to the event thread has run before the assertion.
			SwingUtilities.invokeAndWait(() -> { });

			assertTrue(browser.isVisible());
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}

	/**
	 * Builds a one-series document whose IDs are the creator prefix plus the number, with ".1"
	 * added for the series; the patient ID is "P" plus the number, so "2" gives P2.
	 */
	private static DocMM document(String number, String patientName) {
		El2D series = new El2D();
		series.setId("tmaa.hospital.fr." + number + ".1");
		series.setCreator("tmaa.hospital.fr");
		series.setCreationDate(Calendar.getInstance());
		series.setModality("OT");
		series.setPatient(new Patient(patientName, new PersonIdentifier("P" + number), null));
		DocMM doc = new DocMM();
		doc.setId("tmaa.hospital.fr." + number);
		doc.addElement(series);
		return doc;
	}
}
