/*
 * Writes a minimal standalone configuration into a temp directory and points user.dir at it, so
 * that constructing thisLorratecApplication loads it. It then opens the measure follow-up window
 * on the Swing event thread from the client singleton's managers. It clicks the toolbar's Number
 * of columns button, finds the 4 columns item among all open windows and clicks it. The client's
 * column count must go from 3 to 4. The test is skipped on a headless machine.
 */
package com.lorratec.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lorratec.client.MeasureTrackerClient;

import lorratec.generic.thisLorratecApplication;

/**
 * The measure follow-up window holds the follow-up's actions: the number of columns chosen from
 * its toolbar reaches the client. Needs a display.
 */
class MeasureTrackerWindowTest {

	@Test
	void numberOfColumnsIsChosenFromTheToolbar(@TempDir Path dir) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Path cfg = Files.createDirectories(dir.resolve("cfg"));
		// static.lorratec.cfg sits in the new user.dir and points localCfgPath at cfg, where
		// tmr.lorratec.cfg, matching globalName, is written next.
		Files.writeString(dir.resolve("static.lorratec.cfg"), "globalName = tmr\nlocalCfgPath = " + cfg + "\nstandAlone = true\nuserInteractive = no\n");
		Files.writeString(cfg.resolve("tmr.lorratec.cfg"), "lorratecName = tmr.hospital.fr\n");
		String userDir = System.getProperty("user.dir");
		// Set before thisLorratecApplication is constructed so the configuration above is the one
		// found. It is restored in finally because the property is JVM-wide.
		System.setProperty("user.dir", dir.toString());
		try {
			new thisLorratecApplication();
			MeasureTrackerClient client = MeasureTrackerClient.getInstance();
			MeasureTrackerWindow[] window = new MeasureTrackerWindow[1];
			// The window is built and shown on the event thread. invokeAndWait returns only once
			// window[0] is set, so the assertions below see it.
			SwingUtilities.invokeAndWait(() -> {
				window[0] = new MeasureTrackerWindow(client.getEvolutionManager(), client.getDisplayerManager(), client.getLesionTypeManager());
				window[0].setVisible(true);
			});
			assertEquals(3, client.getNumberOfColumns());

			SwingUtilities.invokeAndWait(() -> find(window[0], AbstractButton.class, "Number of columns").doClick());
			SwingUtilities.invokeAndWait(() -> {
				JMenuItem fourColumns = null;
				// The popup menu may be shown in a window of its own, so every open window is
				// searched and the first match is kept.
				for (Window w : Window.getWindows()) {
					fourColumns = (fourColumns != null) ? fourColumns : find(w, JMenuItem.class, "4 columns");
				}
				assertNotNull(fourColumns);
				fourColumns.doClick();
			});
			assertEquals(4, client.getNumberOfColumns());
			SwingUtilities.invokeAndWait(() -> window[0].dispose());
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}

	/**
	 * Depth-first search of the component tree for an exact text match; returns null when nothing
	 * matches. The cast to AbstractButton holds because isInstance is checked first and T extends
	 * AbstractButton.
	 */
	private static <T extends AbstractButton> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && text.equals(((AbstractButton) component).getText())) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
