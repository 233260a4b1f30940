/*
 * Builds a throwaway installation in a temporary folder (keys from KeyCreator, a static
 * configuration and a tmr configuration) and points user.dir at it. It then sends tmr a
 * QUERY_RETRIEVE command on a background thread while the test thread presses the buttons of the
 * dialogs that command shows. click polls the open windows for a button, and button searches each
 * window's component tree for it. The test passes when the command thread has ended and no
 * QueryRetrieve window is visible.
 */
package lorratec.entity.tmr;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.extention.ExtensionManager;
import lorratec.entity.tmrhe.QueryRetrieve;
import lorratec.generic.thisLorratecApplication;
import lorratec.security.keyCreator.KeyCreator;

/**
 * tmr driven by an EPR: QUERY_RETRIEVE with a name that is no preset shows the error and the preset
 * chooser; its Cancel opens no query/retrieve window. Needs a display.
 */
class TMRCommanderQueryRetrieveTest {

	/**
	 * JUnit gives this field a new folder for the test and deletes it afterwards, so keys and
	 * configuration files stay inside that folder.
	 */
	@TempDir
	Path dir;

	@Test
	void cancelOfTheChooserAfterAWrongPresetOpensNoQueryRetrieveWindow() throws Exception {
		// The dialogs need a screen, so on a headless machine the test is skipped rather than
		// failed.
		assumeFalse(GraphicsEnvironment.isHeadless());
		Path cfg = Files.createDirectories(dir.resolve("cfg"));
		Path profiles = dir.resolve("profiles");
		// assertTrue requires KeyCreator to report success; the profiles folder it writes is named
		// below as both localProfilePath and privateKeyPath.
		assertTrue(new KeyCreator().process(new String[] { "-o" + profiles, "entity", "tmr", "tmr.hospital.fr", "tmr.hospital.fr", "127.0.0.1", "4019", "tmr" }));
		// Written at the root of dir, which becomes user.dir below; its localCfgPath names the cfg
		// folder that holds tmr.lorratec.cfg.
		Files.writeString(dir.resolve("static.lorratec.cfg"), "globalName = tmr\nlocalCfgPath = " + cfg + "\nstandAlone = true\nuserInteractive = no\n");
		Files.writeString(cfg.resolve("tmr.lorratec.cfg"), "lorratecName = tmr.hospital.fr\nlocalProfilePath = " + profiles + "\nprivateKeyPath = " + profiles
				+ "\nforceUsingOldProfilesAndKeys = true\ncheckForEPRLink = yes\n"
				+ "columnList = study.patient.name\nsubList = study.patient.id\ncolumnListOnePatient = study.modality\nsubListOnePatient = study.description\n"
				+ "columnWidthOnePatient = 80\ncolumnSortOnePatient = 1\ncolumnListSeveralPatients = study.patient.name\nsubListSeveralPatients = study.description\n"
				+ "columnWidthSeveralPatients = 80\ncolumnSortSeveralPatients = 1\ncolumnListExamsOnePatient = study.examindex\nsubListExamsOnePatient = study.examtype\n"
				+ "columnWidthExamsOnePatient = 80\ncolumnSortExamsOnePatient = 1\ncolumnListExamsSeveralPatients = study.patient.name\n"
				+ "subListExamsSeveralPatients = study.examtype\ncolumnWidthExamsSeveralPatients = 80\ncolumnSortExamsSeveralPatients = 1\n");
		// Saved so that the finally block can restore it; otherwise later code in the same JVM
		// would resolve paths against the deleted temporary folder.
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.toString());
		try {
			new thisLorratecApplication();
			ExtensionManager.loadExtension("telvetro.om.image.OrthoWindow.OrthoWindowFactory", "telvetro.om.image.mpr.MprImageWindowFactory");
			TMRCommander commander = new TMRCommander(new TMRCommand(new String[0]));
			commander.setCommandReceivedViaSocket(true);
			// The command waits on the dialogs it opens, so it runs on a thread of its own and
			// this thread answers them.
			Thread command = new Thread(() -> commander.executeCommand(new String[] { "QUERY_RETRIEVE", "preset=NOPE" }));
			command.start();
			// The order matters: the error is acknowledged first, and only then does the preset
			// chooser appear for Cancel.
			click("OK"); // the error
			click("Cancel"); // the preset chooser
			// Waits at most ten seconds, so a command that still hangs makes the assertion below
			// fail instead of hanging the test.
			command.join(10000);

			assertFalse(command.isAlive());
			// Runs an empty task on the event thread and waits for it, so the clicks queued
			// earlier have taken effect before the windows are checked.
			SwingUtilities.invokeAndWait(() -> { });
			assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof QueryRetrieve && w.isVisible()));
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}

	/** Waits for a shown window holding a button with that text, and presses it. */
	private static void click(String text) throws Exception {
		// Up to 100 tries, 100 ms apart, which gives the window about ten seconds to appear before
		// the AssertionError.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				// getWindows also lists hidden and disposed windows, so only windows that are
				// showing are searched.
				AbstractButton b = w.isShowing() ? button(w, text) : null;
				if (b != null) {
					// The click is queued on the event thread, where Swing components must be
					// used, and click returns without waiting for it to run.
					SwingUtilities.invokeLater(b::doClick);
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window with " + text);
	}

	/**
	 * A depth-first search that returns the first button whose text equals the given text exactly,
	 * or null when no such button exists.
	 */
	private static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			AbstractButton b = child instanceof Container ? button((Container) child, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}
}
