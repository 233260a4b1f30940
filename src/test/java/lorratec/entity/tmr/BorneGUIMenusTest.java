/*
 * Builds one tmr browser for all tests in @BeforeAll. It generates keys with KeyCreator and writes
 * the static and tmr configurations into a static temporary folder. It then points user.dir there
 * so that thisLorratecApplication reads them, and restores user.dir after the last test. Swing
 * work runs on the event thread through invokeAndWait. The browser and the application properties
 * are shared, so a test that changes them (standAlone, the selected tab) sets them back.
 */
package lorratec.entity.tmr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.Patient;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.entity.tmr.gui.enums.BrowserTab;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.image.oneclickcompare.HistoryComparisonManager;
import lorratec.security.keyCreator.KeyCreator;

/**
 * tmr's browser: its menus hold the registered actions that are valid, again when the session
 * changes, and the actions' keyboard shortcuts work in the browser; its Series tab lists the series
 * of the patients selected; the end of a search does not lock the frame, and ends the EPR
 * commander's wait for the mailbox; Open with Hanging Protocol opens by the protocol that applies. Needs a display.
 */
class BorneGUIMenusTest {

	@TempDir
	static Path dir;
	/**
	 * Shared by every test, so state left by one test is seen by the next.
	 */
	private static BorneGUI browser;
	private static String userDir;

	@BeforeAll
	static void createBrowser() throws Exception {
		// A failed assumption here skips every test in the class.
		assumeFalse(GraphicsEnvironment.isHeadless());
		Path cfg = Files.createDirectories(dir.resolve("cfg"));
		Path profiles = dir.resolve("profiles");
		// Writes the profiles and keys into the profiles folder; process returns true only on
		// success.
		assertTrue(new KeyCreator().process(new String[] { "-o" + profiles, "entity", "tmr", "tmr.hospital.fr", "tmr.hospital.fr", "127.0.0.1", "4019", "tmr" }));
		Files.writeString(dir.resolve("static.lorratec.cfg"), "globalName = tmr\nlocalCfgPath = " + cfg + "\nstandAlone = true\nuserInteractive = no\n");
		// One column per table the browser builds (patients, series, exams, one or several
		// patients), each with width 80 and sort 1, so that every table model finds a valid
		// configuration.
		Files.writeString(cfg.resolve("tmr.lorratec.cfg"), "lorratecName = tmr.hospital.fr\nlocalProfilePath = " + profiles + "\nprivateKeyPath = " + profiles
				+ "\nforceUsingOldProfilesAndKeys = true\n"
				+ "columnList = study.patient.name\nsubList = study.patient.id\ncolumnListOnePatient = study.modality\nsubListOnePatient = study.description\n"
				+ "columnWidthOnePatient = 80\ncolumnSortOnePatient = 1\ncolumnListSeveralPatients = study.patient.name\nsubListSeveralPatients = study.description\n"
				+ "columnWidthSeveralPatients = 80\ncolumnSortSeveralPatients = 1\ncolumnListExamsOnePatient = study.examindex\nsubListExamsOnePatient = study.examtype\n"
				+ "columnWidthExamsOnePatient = 80\ncolumnSortExamsOnePatient = 1\ncolumnListExamsSeveralPatients = study.patient.name\n"
				+ "subListExamsSeveralPatients = study.examtype\ncolumnWidthExamsSeveralPatients = 80\ncolumnSortExamsSeveralPatients = 1\n");
		userDir = System.getProperty("user.dir");
		// Must happen before thisLorratecApplication is constructed, since that reads
		// static.lorratec.cfg from this folder.
		System.setProperty("user.dir", dir.toString());
		new thisLorratecApplication();
		// as tmr does at start, for the MPR actions
		ExtensionManager.loadExtension("telvetro.om.image.OrthoWindow.OrthoWindowFactory", "telvetro.om.image.mpr.MprImageWindowFactory");
		// Swing components are built on the event dispatch thread.
		SwingUtilities.invokeAndWait(() -> browser = new BorneGUI());
	}

	@AfterAll
	static void restore() {
		// Null when the display assumption skipped setup before user.dir was saved.
		if (userDir != null) {
			System.setProperty("user.dir", userDir);
		}
	}

	@Test
	void menusFollowTheValidityOfTheActionsWhenTheSessionChanges() throws Exception {
		// The menu text of an action is its name, so names found in the menus identify the
		// actions.
		String sendInfo = browser.getActions().getAction("SendSystemInformation").getName();
		assertTrue(menuItemTexts().contains(browser.getActions().getAction("join").getName()));
		// valid only with a server: not in the menus of a stand-alone browser
		assertFalse(menuItemTexts().contains(sendInfo));

		// Moving to a server session should make the server-only action valid and rebuild the
		// menus.
		thisLorratecApplication.setProperty("standAlone", "false");
		ClientSessionManager.setSession(new ClientSession());
		ClientSessionManager.closeConnection();
		// Two empty tasks drain the event queue. The second also runs any events posted while the
		// first batch was handled, before the menus are read.
		SwingUtilities.invokeAndWait(() -> { });
		SwingUtilities.invokeAndWait(() -> { });

		assertTrue(menuItemTexts().contains(sendInfo));
		// Restores stand-alone mode for the tests that follow on the same browser.
		thisLorratecApplication.setProperty("standAlone", "true");
	}

	@Test
	void shortcutsOfTheActionsAreBoundInTheBrowser() {
		// Ctrl+Space quick action launcher, Alt+C compare, Ctrl+J join
		for (KeyStroke keyStroke : new KeyStroke[] { KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_DOWN_MASK), KeyStroke.getKeyStroke(KeyEvent.VK_J, InputEvent.CTRL_DOWN_MASK) }) {
			// The key stroke is the failure message, naming the binding that is missing.
			assertNotNull(browser.getRootPane().getActionForKeyStroke(keyStroke), keyStroke.toString());
		}
	}

	@Test
	void seriesTabListsTheSeriesOfThePatientsSelected() throws Exception {
		// Filled on the event thread and read only after invokeAndWait has returned.
		List<String> shown = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			// Row 0 is the [All] row, so rows 1 and 2 are ALPHA and BETA.
			browser.getPatientsTableModel().fillFromDocMMs(List.of(document("1", "ALPHA^ANN"), document("2", "BETA^BOB")), null);
			// With ALPHA selected, the Studies and Series tabs are visited first, so they hold
			// ALPHA's data before the switch.
			browser.getPatientsTable().setRowSelectionInterval(1, 1);
			browser.setSelectedTab(BrowserTab.EXAMS.getValue());
			browser.setSelectedTab(BrowserTab.SERIES.getValue());
			browser.setSelectedTab(BrowserTab.PATIENTS.getValue());
			// the second patient, then the Series tab without the Studies tab
			browser.getPatientsTable().setRowSelectionInterval(2, 2);
			// Going straight from Patients to Series must still refresh it for BETA.
			browser.setSelectedTab(BrowserTab.SERIES.getValue());
			for (BrowserElement series : browser.getSeriesTableModel().getObjects()) {
				shown.add(series.getElement().getPatient().getName());
			}
			// Leaves the Patients tab selected for later tests.
			browser.setSelectedTab(BrowserTab.PATIENTS.getValue());
		});
		assertEquals(List.of("BETA^BOB"), shown);
	}

	/**
	 * Builds one DocMM with one OT series for a patient. With number "3", the document id is
	 * tmaa.hospital.fr.3, the series id is tmaa.hospital.fr.3.1 and the patient id is P3.
	 */
	private static DocMM document(String number, String patientName) {
		El2D series = new El2D();
		series.setId("tmaa.hospital.fr." + number + ".1");
		series.setName("Series " + number);
		series.setCreator("tmaa.hospital.fr");
		series.setCreationDate(Calendar.getInstance());
		// OT is the modality that the hanging-protocol test's CHECK matches.
		series.setModality("OT");
		series.setAcquisitionDate(Calendar.getInstance());
		series.setPatient(new Patient(patientName, new PersonIdentifier("P" + number), null));
		series.setObjectType(false);
		series.setUrl("saved/header/em/" + number + ".tme");
		DocMM doc = new DocMM();
		doc.setId("tmaa.hospital.fr." + number);
		doc.setObjectType(false);
		doc.addElement(series);
		return doc;
	}

	@Test
	void openWithHangingProtocolOpensTheDocumentsByTheProtocolThatAppliesToThem() throws Exception {
		Path presets = Files.createDirectories(dir.resolve("presets").resolve("hangingProtocol"));
		Files.writeString(presets.resolve("OT.thp"), "NAME = OT 2x2\nAPPLICATION = CHECK (study.modality,'OT')\nNB_VIEWERS_PER_SCREEN = 2 2\n");
		// refresh gets the presets folder, the parent of hangingProtocol.
		HangingProtocolManager.getInstance().refresh(presets.getParent().toFile());
		SwingUtilities.invokeAndWait(() -> browser.openWithHangingProtocol(List.of(document("3", "GAMMA^GUS"))));
		// String.valueOf turns a missing active protocol into "null", so the check fails on the
		// comparison instead of throwing.
		assertEquals("OT 2x2", String.valueOf(HistoryComparisonManager.getInstance().getActiveHangingProtocol()));
	}

	@Test
	void theEndOfASearchDoesNotWaitForTheMonitorOfTheFrame() throws Exception {
		// The search is started, then finished on another thread while the test holds the
		// browser's monitor. If finishing needed that monitor, the thread would still be alive
		// after the 5000 ms join.
		browser.mailboxSummaryStarted();
		Thread dmManager = new Thread(() -> browser.mailboxSummaryFinished(new ArrayList<Object>(), true));
		// as the event dispatch thread in Frame.getState(), with the AWT tree lock
		synchronized (browser) {
			dmManager.start();
			dmManager.join(5000);
			assertFalse(dmManager.isAlive());
		}
		// The finish must also clear the search flag.
		assertFalse(browser.isSearchInProgress());
	}

	@Test
	void theEndOfTheBrowsersSearchEndsTheWaitForTheMailbox() throws Exception {
		// EPR command EXTENSION: TMRCommanderDICOMSender waits in getHeaders(true) for the search of getMailbox
		TMRCommander commander = new TMRCommander(new TMRCommand(new String[] { "EXTENSION", "DICOMSender" }));
		// Starts the mailbox search that getHeaders(true) waits for; that wait must end within 10
		// seconds.
		commander.getMailbox();
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> commander.getHeaders(true));
	}

	/**
	 * Reads the items of each top-level menu on the event thread. getItem gives null for a
	 * separator, which is skipped.
	 */
	private static List<String> menuItemTexts() throws Exception {
		List<String> texts = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			JMenuBar bar = browser.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++) {
				JMenu menu = bar.getMenu(i);
				for (int j = 0; j < menu.getItemCount(); j++) {
					JMenuItem item = menu.getItem(j);
					if (item != null) {
						texts.add(item.getText());
					}
				}
			}
		});
		return texts;
	}
}
