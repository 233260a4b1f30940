/*
 * Checks that restoring a frozen measure follow-up state, with no window open yet, leaves the
 * client holding a window. The test writes its own configuration files into a temporary folder and
 * points user.dir there before constructing thisLorratecApplication. It is skipped without a
 * display.
 */
package com.lorratec.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lorratec.model.MeasureTrackerDataModel;

import lorratec.generic.thisLorratecApplication;

/**
 * A measure follow-up frozen while no window was open is restored in the window that the load
 * opens. Needs a display.
 */
class MeasureTrackerFrozenStateTest {

	@Test
	void stateFrozenWithoutWindowIsRestored(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Path cfg = Files.createDirectories(dir.resolve("cfg"));
		// The static file is looked up in user.dir and names globalName and localCfgPath, so the
		// entity file must be called tmr.lorratec.cfg and sit in cfg.
		Files.writeString(dir.resolve("static.lorratec.cfg"), "globalName = tmr\nlocalCfgPath = " + cfg + "\nstandAlone = true\nuserInteractive = no\n");
		Files.writeString(cfg.resolve("tmr.lorratec.cfg"), "lorratecName = tmr.hospital.fr\n");
		String userDir = System.getProperty("user.dir");
		// This must precede the constructor, which looks for the static file under user.dir;
		// finally puts the old folder back.
		System.setProperty("user.dir", dir.toString());
		try {
			new thisLorratecApplication();
			MeasureTrackerFrozenState state = new MeasureTrackerFrozenState(null, new MeasureTrackerDataModel());
			// invokeAndWait runs the restore on the event thread and waits, so the window exists
			// before it is asserted.
			SwingUtilities.invokeAndWait(() -> state.restoreFrozenState());
			assertNotNull(MeasureTrackerClient.getInstance().getWindow());
			SwingUtilities.invokeAndWait(() -> MeasureTrackerClient.getInstance().reset());
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}
}
