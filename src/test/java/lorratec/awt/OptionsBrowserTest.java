package lorratec.awt;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;

import javax.swing.JCheckBox;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

import lorratec.generic.thisLorratecApplication;

/**
 * Options, Browser tab: its "Auto download" box shows the browser's automatic download of the
 * thumbnails (autoDownload), so that Save keeps it as it is. Needs a display.
 */
class OptionsBrowserTest {

	@Test
	void autoDownloadBoxShowsTheBrowsersSetting() {
		// The panel is built from Swing components, so the test is skipped without a display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The setting is in place before the panel is built.
		thisLorratecApplication.setProperty("autoDownload", "true");
		JFrame frame = new JFrame();
		try {
			OptionsBrowser options = new OptionsBrowser(frame);
			options.buildThePanel();
			JCheckBox box = findBox(options.getPanel(), "Auto download");
			assertTrue(box != null && box.isSelected());
		} finally {
			// Disposes the native window even when an assertion fails.
			frame.dispose();
		}
	}

	/**
	 * Depth-first search through nested containers for a box with exactly this text. Returns null
	 * if none, so a renamed label fails the assertion.
	 */
	private static JCheckBox findBox(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof JCheckBox && text.equals(((JCheckBox) c).getText())) {
				return (JCheckBox) c;
			}
			if (c instanceof Container) {
				JCheckBox found = findBox((Container) c, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
